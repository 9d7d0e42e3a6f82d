package com.evriza.capptain.android.service;

import com.evriza.capptain.XmppConnection;

/**
 * Watches package changes and reports the installed packages through the global channel of the
 * connection while reporting is on.
 */
public final class RetryScheduler {

	/**
	 * Told of package changes, on the main thread.
	 */
	public interface Callback {

		/** Any package was added, removed or replaced. */
		void onCapptainServiceChanged();

		/** A package was removed or replaced. */
		void resetBinder(String packageName);
	}

	private final XmppConnection connection;
	private final Callback callback;

	public RetryScheduler(XmppConnection connection, Callback callback) {
		this.connection = connection;
		this.callback = callback;
	}

	/** Turns the installed-package report on. */
	public void start() {
	}

	/** Turns the installed-package report off. */
	public void stop() {
	}

	/** Undoes all that this scheduler set up. */
	public void shutdown() {
	}
}
