package com.evriza.capptain;

import android.os.Handler;

/**
 * A task that a {@link ChannelStore} runs once on the main thread after a delay. It is scheduled
 * from the moment it is handed to the store until it runs or is unscheduled.
 */
public abstract class ScheduledTask implements Runnable {

	private Handler handler;

	private final Runnable trigger = new Runnable() {
		public void run() {
			handler = null;
			ScheduledTask.this.run();
		}
	};

	public final boolean isScheduled() {
		return handler != null;
	}

	public final void unschedule() {
		if (handler != null) {
			handler.removeCallbacks(trigger);
			handler = null;
		}
	}

	/**
	 * Runs the task after the delay, in place of any run already scheduled.
	 */
	final void schedule(Handler handler, long delay) {
		unschedule();
		this.handler = handler;
		handler.postDelayed(trigger, delay);
	}
}
