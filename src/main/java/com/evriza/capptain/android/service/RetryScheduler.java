package com.evriza.capptain.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.evriza.capptain.XmlElement;
import com.evriza.capptain.XmppConnection;

import org.json.JSONArray;

/**
 * Watches package changes and, while reporting is on, reports the installed packages through the
 * global channel of the connection: when started, on every change and daily.
 */
public final class RetryScheduler {

	/**
	 * Told of package changes, on the main thread.
	 */
	public interface Callback {

		/** Any package was added, removed or replaced. */
		void onCapptainServiceChanged();

		/** A package was removed or replaced. */
		void resetBinder(String packageName);
	}

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final XmppConnection connection;
	private final Callback callback;
	private final Handler handler = AppContext.getHandler();
	private boolean started;

	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			callback.onCapptainServiceChanged();
			if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
				callback.resetBinder(intent.getData().getSchemeSpecificPart());
			if (started)
				report();
		}
	};

	private final Runnable dailyReport = new Runnable() {
		public void run() {
			report();
		}
	};

	public RetryScheduler(XmppConnection connection, Callback callback) {
		this.connection = connection;
		this.callback = callback;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		AppContext.getContext().registerReceiver(packageReceiver, filter);
	}

	/** Turns the installed-package report on, reporting at once. */
	public void start() {
		if (!started) {
			started = true;
			report();
		}
	}

	/** Turns the installed-package report off. */
	public void stop() {
		started = false;
		handler.removeCallbacks(dailyReport);
	}

	/** Undoes all that this scheduler set up. */
	public void shutdown() {
		stop();
		AppContext.getContext().unregisterReceiver(packageReceiver);
	}

	/**
	 * Sends the names of the installed packages as a device-level log, and reports again in a day.
	 */
	private void report() {
		JSONArray packages = new JSONArray();
		for (PackageInfo packageInfo : AppContext.getContext().getPackageManager().getInstalledPackages(0))
			packages.put(packageInfo.packageName);
		XmlElement log = new XmlElement("packages");
		log.setText(packages.toString());
		connection.getGlobalChannel().send(log);
		handler.removeCallbacks(dailyReport);
		handler.postDelayed(dailyReport, DAY);
	}
}
