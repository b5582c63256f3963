package com.Ixsaza.newalbum;

import android.os.Handler;

/** Runs a task every interval on the main thread while running is set. */
public class RepeatingTimer
{
	public boolean running;
	public final Handler handler = new Handler();
	/** In milliseconds. */
	public int interval = 500;
	/** Runs the task and posts itself again while the timer is running. */
	public final Runnable runnable;

	public RepeatingTimer(final Runnable task)
	{
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
