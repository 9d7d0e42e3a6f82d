package com.evriza.capptain;

/**
 * Events of a package channel, handed to its binder.
 */
public interface ChannelCallbacks {

	/**
	 * The channel was disabled: unbound with its spool drained, or disabled by the back end.
	 */
	void onChannelUnboundAndFlushed();
}
