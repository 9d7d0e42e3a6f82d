package com.evriza.capptain;

import android.location.Location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Knows the device id, the app id of each package and the apps in session, for whom location
 * fixes are reported in real time.
 */
public final class RealTimeLocationManager {

	private static final RealTimeLocationManager instance = new RealTimeLocationManager();

	private String deviceId;
	private final Map<String, String> appIds = new HashMap<String, String>();
	private final Set<String> backgroundApps = new HashSet<String>();

	public static RealTimeLocationManager getInstance() {
		return instance;
	}

	public synchronized void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public synchronized void updateAppId(String packageName, String appId) {
		appIds.put(packageName, appId);
	}

	public synchronized void removeAppId(String packageName) {
		appIds.remove(packageName);
	}

	public synchronized void addBackgroundApp(String packageName) {
		backgroundApps.add(packageName);
	}

	public synchronized void removeBackgroundApp(String packageName) {
		backgroundApps.remove(packageName);
	}

	/**
	 * Reports a location fix for each app in session whose app id is known. The report itself
	 * comes with the location issue's stand-in endpoint.
	 */
	public void reportLocation(Location location) {
	}
}
