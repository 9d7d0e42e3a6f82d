package com.evriza.capptain;

/**
 * Initial state: nothing is known until the app id is configured.
 */
final class DisabledState extends ChannelConnection.BaseState {

	final ChannelConnection owner;

	DisabledState(ChannelConnection owner) {
		owner.super();
		this.owner = owner;
	}

	public String toString() {
		return "Disabled";
	}

	/**
	 * Stores the configured app id, null included, and starts discovery: the global channel relies
	 * on this with its null app id.
	 */
	@Override
	public RequestBuilder onAppIdConfigured(String appId) {
		owner.configuredAppId = appId;
		return startDiscovery();
	}
}
