package com.evriza.capptain;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knows the device id, the app id of each package and the apps in session, for whom location
 * fixes are reported in real time.
 */
public final class RealTimeLocationManager {

	private static final RealTimeLocationManager instance = new RealTimeLocationManager();

	private static final String locationUrl = "http://api.prod.service.example/location";

	private final ExecutorService reporter = Executors.newSingleThreadExecutor();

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
	 * Reports a location fix for each app in session whose app id is known, off the main thread.
	 */
	public void reportLocation(Location location) {
		final List<JSONObject> reports = new ArrayList<JSONObject>();
		synchronized (this) {
			for (String packageName : backgroundApps) {
				String appId = appIds.get(packageName);
				if (appId == null)
					continue;
				try {
					reports.add(new JSONObject().put("deviceid", deviceId).put("appid", appId)
							.put("lat", location.getLatitude()).put("lon", location.getLongitude())
							.put("accuracy", location.getAccuracy()).put("time", location.getTime()));
				} catch (JSONException e) {
					// Only a NaN or infinite coordinate is refused: such a fix is not reported.
				}
			}
		}
		if (!reports.isEmpty())
			reporter.execute(new Runnable() {
				public void run() {
					for (JSONObject report : reports)
						post(report);
				}
			});
	}

	private static void post(JSONObject report) {
		HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
		try {
			HttpPost httpPost = new HttpPost(locationUrl);
			httpPost.setEntity(new StringEntity(report.toString(), "UTF-8"));
			httpPost.setHeader("Content-Type", "application/json");
			httpClient.execute(httpPost, new BasicResponseHandler());
		} catch (Exception e) {
			// Discard missing network connectivity, server response failure: the next fix is reported anyway
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
