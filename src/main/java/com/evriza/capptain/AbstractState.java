/*
 * Gives every RequestBuilder event a default that does nothing and returns the same state object.
 * ChannelConnection stores each returned value as its current state, so returning this means no
 * transition. Each concrete state overrides only the events it reacts to.
 */
package com.evriza.capptain;

import com.evriza.capptain.android.service.XmppDiscovery.DiscoResult;

/**
 * Events a state does not override are dropped silently. For example, a sendDeviceMessage
 * delivered by a late DeviceIdCallback does nothing unless the channel is in a state that
 * overrides it, as Enabled does.
 */
abstract class AbstractState implements RequestBuilder {

	public AbstractState() {
		super();
	}

	@Override
	public RequestBuilder kill() {
		return this;
	}

	@Override
	public RequestBuilder send(Stanza log, long timestamp) {
		return this;
	}

	@Override
	public RequestBuilder sendMessage(Message message) {
		return this;
	}

	@Override
	public RequestBuilder sendToDevice(String deviceId, String body,
			String fromPackageName) {
		return this;
	}
	
	@Override
	public RequestBuilder sendDeviceMessage(String jid, String body, String fromPackageName) {
		return this;
	}
	
	@Override
	public RequestBuilder sendC2dmRegistrationId(String registrationId, boolean gcm) {
		return this;
	}
	
	@Override
	public RequestBuilder flush() {
		return this;
	}

	@Override
	public RequestBuilder unbind() {
		return this;
	}

	@Override
	public RequestBuilder bind() {
		return this;
	}

	@Override
	public RequestBuilder onSignatureChanged() {
		return this;
	}

	@Override
	public RequestBuilder onAppIdConfigured(String appId) {
		return this;
	}

	@Override
	public RequestBuilder onNetworkAvailable() {
		return this;
	}

	@Override
	public RequestBuilder onNetworkUnavailable() {
		return this;
	}

	@Override
	public RequestBuilder onXmppDiscoFailed() {
		return this;
	}

	@Override
	public RequestBuilder onXmppDiscoRetry() {
		return this;
	}

	@Override
	public RequestBuilder onConnected() {
		return this;
	}

	@Override
	public RequestBuilder onDisconnected() {
		return this;
	}

	@Override
	public RequestBuilder onConnectionFailed() {
		return this;
	}

	@Override
	public RequestBuilder onEnabled(DiscoResult disco) {
		return this;
	}

	@Override
	public RequestBuilder onDisabled(boolean hard) {
		return this;
	}

	@Override
	public RequestBuilder onBurstThresholdChanged() {
		return this;
	}

	/**
	 * In a state without an override, an acknowledgement deletes nothing, so the acknowledged logs
	 * stay in the spool.
	 */
	@Override
	public RequestBuilder onLogAcknowledged(int sequence) {
		return this;
	}

	@Override
	public RequestBuilder onMessageSent(int messageId) {
		return this;
	}

	@Override
	public RequestBuilder onC2dmRegistrationIdAcked(int sequence) {
		return this;
	}

}
