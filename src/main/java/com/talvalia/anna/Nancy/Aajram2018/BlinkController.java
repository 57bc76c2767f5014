/*
 * Posts the task on the main thread every 500 ms: each tick runs the task, then posts itself
 * again, until stop removes it.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second until stopped, to blink a view.
 */
public class BlinkController
{
	private static final long INTERVAL_MILLIS = 500;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private final Runnable tick;
	
	public BlinkController(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}
	
	public void start()
	{
		// Clears a pending tick first, so calling start twice still gives one chain.
		stop();
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}
	
	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
