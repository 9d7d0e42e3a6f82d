package com.evriza.capptain;

import android.content.Context;
import android.os.Handler;

/**
 * Runs the scheduled tasks of one channel or binder on the main thread.
 */
public final class ChannelStore {

	private final Handler handler;

	public ChannelStore(Context context, String name) {
		handler = new Handler(context.getMainLooper());
	}

	public void schedule(ScheduledTask task, long delay) {
		task.schedule(handler, delay);
	}
}
