package com.evriza.capptain;

/**
 * Events of the XMPP connection, called on the main thread.
 */
public interface XmppConnectionListener {

	void onConnected();

	void onDisconnected();

	void onPushMessage(String packageName, PushMessage message);

	void onDeviceMessage(String packageName, String from, String payload, String id);

	void onXmppMessage(Message message);
}
