package com.evriza.capptain.android.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/** Hold the main application context, set during the service initialization, so that we can access it from any component. */
public final class AppContext {

	private static Context	context;
	private static Thread mainThread;
	private static Handler handler;
	
	private static String versionName;	
	private static int 	versionCode;

	/** Initialize the application context (only the first time this method is called) */
	public static void initialize(Context contextToSet) {
		if (context != null) {
			return;
		}

		// Keep a reference to the application context only (not some Activity context).
		context = contextToSet.getApplicationContext();

		// Also keep a reference to the main thread.
		mainThread = Looper.getMainLooper().getThread();

		// Finally keep a handler linked with main thread looper, 
		// in order to post runnable to be executed in this main thread when needed.
		handler = new Handler(Looper.getMainLooper());
		
		PackageInfo packageInfo;
		try {
			// Get the application version
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "" ;
			versionCode = 0 ;
		}
	}
			
	/** Get the main application context */
	public static Context getContext() {
		return context;
	}
	
	/** Get the main thread */
	public static Thread getMainThread() {
		return mainThread;
	}
	
	/** Get the handler linked with the main thread looper */
	public static Handler getHandler() {
		return handler;
	}
	
	/** Get the first signature of the package (=application) with given name.
	 * @return the signature as a hex character string
	 */
	public static String getPackageSignature(String packageName) throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				packageName, PackageManager.GET_SIGNATURES);
		return packageInfo.signatures[0].toCharsString();
	}
}
