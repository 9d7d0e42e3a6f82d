package com.evriza.capptain;

import com.evriza.capptain.android.service.XmppDiscovery;

/**
 * Package-private, so only types in com.evriza.capptain can use or implement it. Every method
 * returns a RequestBuilder so calls can be chained; whether that is the same instance is up to the
 * implementation.
 */
interface RequestBuilder {
    RequestBuilder kill();

    RequestBuilder send(Stanza log, long timestamp);

    RequestBuilder sendMessage(Message message);

    RequestBuilder sendToDevice(String deviceId, String body, String fromPackageName);

    RequestBuilder sendDeviceMessage(String jid, String body, String fromPackageName);

    RequestBuilder sendC2dmRegistrationId(String registrationId, boolean gcm);

    RequestBuilder flush();

    RequestBuilder bind();

    RequestBuilder unbind();

    RequestBuilder onSignatureChanged();

    RequestBuilder onAppIdConfigured(String appId);

    RequestBuilder onNetworkAvailable();

    RequestBuilder onNetworkUnavailable();

    RequestBuilder onXmppDiscoFailed();

    RequestBuilder onXmppDiscoRetry();

    RequestBuilder onConnected();

    RequestBuilder onDisconnected();

    RequestBuilder onConnectionFailed();

    RequestBuilder onEnabled(XmppDiscovery.DiscoResult disco);

    RequestBuilder onDisabled(boolean hard);

    RequestBuilder onBurstThresholdChanged();

    RequestBuilder onLogAcknowledged(int sequence);

    RequestBuilder onMessageSent(int messageId);

    RequestBuilder onC2dmRegistrationIdAcked(int sequence);
}
