/*
 * Waits for a pending discovery retry: when the retry fires, discovery starts again; losing the
 * network cancels the retry and moves the channel to Disconnected.
 */
package com.evriza.capptain;

/**
 * Discovery failed: it is tried again when the pending discoRetryRunnable runs.
 */
final class RetryState extends ChannelConnection.BaseState {

	final ChannelConnection owner;

	RetryState(ChannelConnection owner) {
		owner.super();
		this.owner = owner;
	}

	public String toString() {
		return "Retry";
	}

	@Override
	public RequestBuilder onXmppDiscoRetry() {
		return startDiscovery();
	}

	@Override
	public RequestBuilder onNetworkUnavailable() {
		cancelPending();
		return owner.disconnectedState;
	}

	@Override
	void cancelPending() {
		// Removing the callback keeps a stale retry from restarting discovery after the network is
		// gone.
		ChannelConnection.handler.removeCallbacks(owner.discoRetryRunnable);
	}
}
