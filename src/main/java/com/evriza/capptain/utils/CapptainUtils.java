package com.evriza.capptain.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.evriza.capptain.ICapptainService;

public final class CapptainUtils {

	/**
	 * Returns the meta-data of an application, an empty bundle when it has none or is not
	 * installed.
	 */
	public static Bundle getMetaData(Context context, String packageName) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null)
				return metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// Not installed
		}
		return new Bundle();
	}

	/**
	 * Returns an explicit intent of the capptain service that should serve this device: the one
	 * declaring the highest API level among the services answering the service action, null when
	 * there is none.
	 */
	public static Intent resolveCapptainService(Context context) {
		Intent intent = new Intent(ICapptainService.class.getName());
		ServiceInfo best = null;
		int bestLevel = Integer.MIN_VALUE;
		for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentServices(intent,
				PackageManager.GET_META_DATA)) {
			ServiceInfo service = resolveInfo.serviceInfo;
			int level = service.metaData == null ? 0 : service.metaData.getInt("capptain:api:level");
			if (best == null || level > bestLevel) {
				best = service;
				bestLevel = level;
			}
		}
		if (best == null)
			return null;
		return intent.setComponent(new ComponentName(best.packageName, best.name));
	}
}
