package com.evriza.capptain;

import com.evriza.capptain.android.service.XmppDiscovery.DiscoResult;

/**
 * Base of all states. By default every event is ignored and the state stays the same, so
 * subclasses override only the events they react to. Each method must return the next state, never
 * null, since the result is assigned to `state`.
 */
abstract class AbstractState implements RequestBuilder {

	public AbstractState() {
		super();
	}

	/**
	 * Default: kill is ignored. BaseState and HardDisabled close the spool instead.
	 */
	@Override
	public RequestBuilder reset() {
		return this;
	}

	@Override
	public RequestBuilder withDuration(Stanza log, long timestamp) {
		return this;
	}

	@Override
	public RequestBuilder withFilter(Message message) {
		return this;
	}

	@Override
	public RequestBuilder withAttributes(String packageName, String body,
			String fromPackageName) {
		return this;
	}
	
	@Override
	public RequestBuilder withHeaders(String appId, String body, String packageName) {
		return this;
	}
	
	@Override
	public RequestBuilder withOption(String registrationId, boolean gcm) {
		return this;
	}
	
	@Override
	public RequestBuilder enable() {
		return this;
	}

	@Override
	public RequestBuilder clear() {
		return this;
	}

	/**
	 * Called on bind. Connecting and Enabled use it to re-broadcast the app id.
	 */
	@Override
	public RequestBuilder disable() {
		return this;
	}

	@Override
	public RequestBuilder commit() {
		return this;
	}

	@Override
	public RequestBuilder withName(String packageName) {
		return this;
	}

	@Override
	public RequestBuilder start() {
		return this;
	}

	@Override
	public RequestBuilder stop() {
		return this;
	}

	@Override
	public RequestBuilder flush() {
		return this;
	}

	@Override
	public RequestBuilder retry() {
		return this;
	}

	@Override
	public RequestBuilder pause() {
		return this;
	}

	@Override
	public RequestBuilder resume() {
		return this;
	}

	@Override
	public RequestBuilder cancel() {
		return this;
	}

	@Override
	public RequestBuilder withListener(DiscoResult disco) {
		return this;
	}

	@Override
	public RequestBuilder setEnabled(boolean hard) {
		return this;
	}

	/**
	 * Called after the burst threshold changes.
	 */
	@Override
	public RequestBuilder close() {
		return this;
	}

	@Override
	public RequestBuilder withLimit(int sequence) {
		return this;
	}

	@Override
	public RequestBuilder withTimeout(int messageId) {
		return this;
	}

	@Override
	public RequestBuilder withRetries(int messageId) {
		return this;
	}

}
