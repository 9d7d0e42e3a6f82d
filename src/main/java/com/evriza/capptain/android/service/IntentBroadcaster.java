/*
 * Turns connection events into Android broadcasts, each sent explicitly to the component of a
 * matching receiver. onConnected and onDisconnected keep the connected flag, which sendConnectedTo
 * checks before repeating the CONNECTED broadcast to one package. Push, device and XMPP messages
 * are packed into intent extras. Each broadcast goes through broadcast(), which finds matching
 * receivers with PackageManager, filters them by package and, when mustBeAlive is false, by
 * whether their process is running.
 */
package com.evriza.capptain.android.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.evriza.capptain.XmppConnectionListener;
import com.evriza.capptain.Message;
import com.evriza.capptain.PushMessage;
import com.evriza.capptain.Stanza;
import com.evriza.capptain.XmppExtension;

import java.util.Iterator;
import java.util.List;

public final class IntentBroadcaster implements XmppConnectionListener {
		
	/**
	 * An empty prefix, so lines are logged exactly as given.
	 */
	private final Logger logger = new Logger("");
	
	private static Intent buildConnectedIntent(){
		Context context = AppContext.getContext();
		Intent intent = new Intent("com.evriza.capptain.intent.action.CONNECTED");
		intent.putExtra("com.evriza.capptain.intent.extra.SERVICE_PACKAGE", context.getPackageName());
		return intent;
	}
	
	/**
	 * Sends only while the connection is up, and only to the given package.
	 */
	final void sendConnectedTo(String registeredPackageName){
		if(connected)
			broadcast(buildConnectedIntent(), registeredPackageName, false);
	}

	/* Whether the connection is established */
	private boolean connected = false;
	
	// override methods
	
	public final void onConnected() {
		// With mustBeAlive false, only receivers whose process is running get the broadcast, and
		// with a null package receivers in any package match.
		broadcast(buildConnectedIntent(), null, false);
		connected = true;
	}

	public final void onDisconnected() {
		Context context = AppContext.getContext();
		Intent intent = new Intent("com.evriza.capptain.intent.action.DISCONNECTED");
		intent.putExtra("com.evriza.capptain.intent.extra.SERVICE_PACKAGE", context.getPackageName());
		broadcast(intent, null, false);
		connected = false;
	}

	public final void onPushMessage(String registeredPackageName, PushMessage msg) {
		// The message fields travel as one Bundle under the MESSAGE extra.
		Bundle value = new Bundle();
		value.putString("id", msg.getId());
		value.putString("payload", msg.getPayload());
		value.putString("signature", msg.getSignature());
		value.putString("replyto", msg.getReplyTo());
		
		Intent intent = new Intent("com.evriza.capptain.intent.action.MESSAGE");
		intent.putExtra("com.evriza.capptain.intent.extra.MESSAGE", value);
		
		logger.info(registeredPackageName+": Received push message id="+msg.getId());
		
		// Targets only the given package; mustBeAlive true skips the running-process check.
		broadcast(intent, registeredPackageName, true);
	}
	
	public final void onDeviceMessage(String registeredPackageName, String from, String payload, String msgid) {
		Intent i = new Intent("com.evriza.capptain.intent.action.DEVICE_MESSAGE");
		i.putExtra("payload", payload);
		i.putExtra("from", from);
		i.putExtra("id", msgid);
		
		logger.info(registeredPackageName+": Received device message from '"+from+"'");
		
		broadcast(i, registeredPackageName, true);
	}

	public final void onXmppMessage(Message m) {
		// The packageName extension picks the target package and is removed, so it does not appear
		// in the extensions bundle built below.
		Stanza packageNameStanza = (Stanza) m.getExtension("packageName", "urn:evriza:ermin:0");
		String packageName = null;
		if(packageNameStanza != null) {
			packageName = packageNameStanza.getText();
			m.removeExtension(packageNameStanza); // remove it
		}
				
		Intent intent = new Intent("com.evriza.capptain.intent.action.XMPP_MESSAGE");
		intent.putExtra("body", m.getBody());
		intent.putExtra("from", m.getFrom());
		intent.putExtra("id", m.getPacketId());
		intent.putExtra("subject", m.getSubject());
		intent.putExtra("thread", m.getThread());
		intent.putExtra("type", m.getType().toString());
		
		// Extensions
		Bundle extensions = new Bundle();
		Iterator it = m.getExtensions().iterator();
		while(it.hasNext()){
			XmppExtension ext = (XmppExtension) it.next();
			// Keyed by element name, so when two extensions share a name, the later one replaces
			// the earlier.
			extensions.putString(ext.getElementName(), ext.toXml());
		}
		intent.putExtra("extensions", extensions);
		
		// Checks enabled first, so the log text is not built when logging is off.
		if(Logger.enabled) logger.info((packageName == null ? "Connection" : packageName)
				+": Received XMPP message from '"+m.getFrom()+"'");

		if(packageName == null){
			// No target package: broadcast to every receiver.
			AppContext.getContext().sendBroadcast(intent);
		} else {
			// Deliver only to the receivers of the target package.
			broadcast(intent, packageName, true);
		}
	}

	// helpers

	public static void broadcast(Intent intent, String registeredPackageName, boolean mustBeAlive) {
		Context context = AppContext.getContext();
		// The running-process list is fetched only when it will be checked.
		List runningAppProcesses = mustBeAlive ? null : ((ActivityManager) AppContext.getContext().getSystemService(
				Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		
		// Lists the receivers whose intent filters match this intent's action.
		Iterator it = context.getPackageManager().queryBroadcastReceivers(intent, 0).iterator();
		while(it.hasNext()) {
			ActivityInfo info = ((ResolveInfo) it.next()).activityInfo;
			String packageName = info.packageName;
			// A null package name matches receivers in every package.
			if (registeredPackageName == null || packageName.equals(registeredPackageName)) {
				if(!mustBeAlive){
					// Unless mustBeAlive is set, only deliver to receivers whose process is running
					boolean isRunning = false;
					Iterator runningIt = runningAppProcesses.iterator();
					while(runningIt.hasNext()){
						ActivityManager.RunningAppProcessInfo runningProcess = (ActivityManager.RunningAppProcessInfo) runningIt.next();
						// A receiver counts as running when a running process has the same process
						// name.
						if(runningProcess.processName.equals(info.processName)){
							isRunning = true;
							break;
						}
					}
					if(!isRunning) continue;
				}
				// The same intent is given a new component on each iteration, so every
				// sendBroadcast reaches exactly one receiver.
				intent.setComponent(new ComponentName(packageName, info.name));
				context.sendBroadcast(intent);
			}
		}
	}
	
	protected final void finalize() {
	}
	

}
