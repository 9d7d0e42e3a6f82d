/*
 * Logs to Android Log under one fixed tag, with each message prefixed by the Logger's prefix, and
 * only when the flag read once from the service's meta-data is set.
 */
package com.evriza.capptain.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/** Minimalist logging utility, enabled only when the boolean meta-data
 * "capptain:log:test" of the service is set.
 */
public final class Logger {
	
	/**
	 * Set once in the static block; AppContext must already be initialized when this class loads,
	 * because that block reads its context.
	 */
	public static boolean enabled = false;
	public String prefix;
	
	static {
		final Context context = AppContext.getContext();
		
		try {
			// Looks up this application's own CapptainService component to read its meta-data.
			final ComponentName receiver = new ComponentName(context, CapptainService.class);
			Bundle metaData = context.getPackageManager().getServiceInfo(receiver, PackageManager.GET_META_DATA).metaData;
			// If the service has no meta-data, logging stays off.
			if(metaData != null)
				enabled = metaData.getBoolean("capptain:log:test", false);
		} catch (PackageManager.NameNotFoundException neverRaised) {
			//empty block
		}
		
	}
	
	public Logger(String prefix){
		this.prefix = prefix;
	}
	
	public void verbose(String msg){
		// Every level uses the same tag and prepends the prefix.
		if(enabled) Log.v("capptain-test", prefix+msg); 
	}	
	
	public void debug(String msg){
		if(enabled) Log.d("capptain-test", prefix+msg); 
	}

	public void info(String msg){
		if(enabled) Log.i("capptain-test", prefix+msg); 
	}

	public void warn(String msg){
		if(enabled) Log.w("capptain-test", prefix+msg); 
	}

	public void error(String msg){
		if(enabled) Log.e("capptain-test", prefix+msg); 
	}
	
}
