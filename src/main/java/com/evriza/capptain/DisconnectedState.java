package com.evriza.capptain;

/**
 * No network, or the connection was lost. Spooled packets wait.
 */
final class DisconnectedState extends ChannelConnection.BaseState {

	final ChannelConnection owner;

	DisconnectedState(ChannelConnection owner) {
		owner.super();
		this.owner = owner;
	}

	public String toString() {
		return "Disconnected";
	}

	@Override
	public RequestBuilder onNetworkAvailable() {
		return startDiscovery();
	}

	/**
	 * With its app id known, the channel takes the connection as Connecting does.
	 */
	@Override
	public RequestBuilder onConnected() {
		if (owner.appId != null)
			return owner.connectingState.onConnected();
		return this;
	}
}
