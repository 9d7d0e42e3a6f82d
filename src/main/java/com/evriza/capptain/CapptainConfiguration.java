package com.evriza.capptain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The configuration that a client application gives to its binder: the app id that overrides its
 * meta-data.
 */
public final class CapptainConfiguration implements Parcelable {

	public static final Parcelable.Creator<CapptainConfiguration> CREATOR = new Parcelable.Creator<CapptainConfiguration>() {
		public CapptainConfiguration createFromParcel(Parcel in) {
			return new CapptainConfiguration(in.readString());
		}

		public CapptainConfiguration[] newArray(int size) {
			return new CapptainConfiguration[size];
		}
	};

	private final String appId;

	public CapptainConfiguration(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(appId);
	}
}
