package com.evriza.capptain;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.evriza.capptain.android.service.CapptainService;
import com.evriza.capptain.android.service.Logger;
import com.evriza.capptain.storage.CapptainStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the service under Robolectric against the back-end stand-in of stubs/, doing a client
 * app's part: installing it, binding it and watching what it is sent.
 */
public final class ServiceHarness {

	public static final String CLIENT = "com.example.client";

	private static java.lang.Process backend;

	public final Application app = RuntimeEnvironment.getApplication();
	public CapptainService service;
	private final List<String> processes = new ArrayList<String>();

	public ServiceHarness() throws Exception {
		startBackend();
	}

	/**
	 * Starts the stand-in, unless started; it stops with the JVM.
	 */
	public static synchronized void startBackend() throws Exception {
		if (backend != null)
			return;
		backend = new ProcessBuilder("python3", "stubs/backend.py", "target/stub.pem").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/backend.log"))).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				stopBackend();
			}
		});
		for (long end = System.currentTimeMillis() + 15000;; Thread.sleep(100)) {
			try {
				received();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end || !backend.isAlive())
					throw new IOException("The back-end stand-in did not start: see target/backend.log", e);
			}
		}
	}

	/** Stops the stand-in: what it received is forgotten. */
	public static synchronized void stopBackend() {
		if (backend == null)
			return;
		backend.destroy();
		try {
			backend.waitFor();
		} catch (InterruptedException e) {
			// Exiting anyway
		}
		backend = null;
	}

	private static String admin(String path, JSONObject request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765" + path).openConnection();
		if (request != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getInputStream();
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return answer;
	}

	/** What the stand-in received, oldest first. */
	public static JSONArray received() throws Exception {
		return new JSONArray(admin("/received", null));
	}

	public static void post(String path, JSONObject request) throws Exception {
		admin(path, request);
	}

	/** What the stand-in received of this kind, oldest first. */
	public static List<JSONObject> received(String kind) throws Exception {
		List<JSONObject> entries = new ArrayList<JSONObject>();
		JSONArray received = received();
		for (int i = 0; i < received.length(); i++)
			if (kind.equals(received.getJSONObject(i).getString("kind")))
				entries.add(received.getJSONObject(i));
		return entries;
	}

	/** The logs named so that the stand-in received, oldest first. */
	public static List<JSONObject> logs(String name) throws Exception {
		List<JSONObject> logs = new ArrayList<JSONObject>();
		for (JSONObject log : received("log"))
			if (name.equals(log.getString("name")))
				logs.add(log);
		return logs;
	}

	/**
	 * Installs a client app with a signature and this meta-data, calling from this process's uid
	 * and running a receiver of every broadcast the service sends.
	 */
	public void installClient(String packageName, Bundle metaData) {
		PackageInfo client = new PackageInfo();
		client.packageName = packageName;
		client.signatures = new Signature[] { new Signature(String.format("%08x", packageName.hashCode())) };
		client.applicationInfo = new ApplicationInfo();
		client.applicationInfo.packageName = packageName;
		client.applicationInfo.metaData = metaData;
		shadowOf(app.getPackageManager()).installPackage(client);
		ComponentName receiver = new ComponentName(packageName, packageName + ".Receiver");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver).processName = packageName;
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "APPID_GOT", "CONNECTED", "DISCONNECTED", "MESSAGE", "DEVICE_MESSAGE",
				"XMPP_MESSAGE" })
			filter.addAction("com.evriza.capptain.intent.action." + action);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
		processes.add(packageName);
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (String process : processes)
			running.add(new ActivityManager.RunningAppProcessInfo(process, 0, new String[] { process }));
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
		shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), processes.toArray(new String[0]));
	}

	public CapptainService startService() {
		service = Robolectric.buildService(CapptainService.class).create().get();
		// Refused calls are only logged.
		Logger.enabled = true;
		return service;
	}

	/** Installs the client app with this meta-data, starts the service and binds it once connected. */
	public ICapptainService connect(Bundle metaData) throws Exception {
		installClient(CLIENT, metaData);
		startService();
		ICapptainService binder = bind(CLIENT);
		await("CONNECTED", () -> !broadcasts("CONNECTED", CLIENT).isEmpty());
		return binder;
	}

	/** Whether the service logged this error of the package, as it does for a refused call. */
	public static boolean errorLogged(String packageName, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("capptain-test"))
			if (item.type == Log.ERROR && item.msg.equals(packageName + ": " + message))
				return true;
		return false;
	}

	/** The attributes of the first log so named that the stand-in received. */
	public static JSONObject attributes(String name) throws Exception {
		return logs(name).get(0).getJSONObject("attrs");
	}

	/** Binds as the app would: the package name is the host of the intent's data URI. */
	public ICapptainService bind(String packageName) {
		return ICapptainService.Stub.asInterface(service.onBind(bindIntent(packageName)));
	}

	public void unbind(String packageName) {
		service.onUnbind(bindIntent(packageName));
	}

	private static Intent bindIntent(String packageName) {
		return new Intent().setData(Uri.parse("capptain://" + packageName));
	}

	/** Turns the network on or off and tells the service, as the system would. */
	public void setNetwork(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// As on a device, the network has a type name.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts of this action that the service sent to the app. */
	public List<Intent> broadcasts(String action, String packageName) {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (("com.evriza.capptain.intent.action." + action).equals(intent.getAction())
					&& intent.getComponent() != null && packageName.equals(intent.getComponent().getPackageName()))
				intents.add(intent);
		return intents;
	}

	/** Whether every packet that the app's channel spooled was acknowledged. */
	public boolean spoolIsEmpty(String packageName) {
		return new CapptainStorage(app, "capptain.channel." + packageName + ".db", 1, "spool", new ContentValues(), null)
				.isEmpty();
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("Timed out waiting for " + what);
	}
}
