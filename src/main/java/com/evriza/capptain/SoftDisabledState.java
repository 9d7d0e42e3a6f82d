package com.evriza.capptain;

/**
 * The back end refused the application for now. The spool is kept.
 */
final class SoftDisabledState extends ChannelConnection.BaseState {

	final ChannelConnection owner;

	SoftDisabledState(ChannelConnection owner) {
		owner.super();
		this.owner = owner;
	}

	public String toString() {
		return "SoftDisabled";
	}

	/**
	 * Unbind disables at once, as nothing can be delivered.
	 */
	@Override
	public RequestBuilder unbind() {
		owner.disable();
		return this;
	}

	/**
	 * A new bind tries discovery again.
	 */
	@Override
	public RequestBuilder bind() {
		return startDiscovery();
	}
}
