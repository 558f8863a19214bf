/*
 * Debounces calls to the abstract runOp: each request cancels any run still pending on the Handler
 * and posts a new one, so only the last request within the delay runs.
 */
package com.selmetor.management.library.util;

import android.os.Handler;

public abstract class DelayedFunctionCaller
{
	private final int milliSec;

	private Handler requestHandler = new Handler();

	private Runnable requestRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			runOp();
		}
	};

	abstract public void runOp();

	public DelayedFunctionCaller(int delayInMilli)
	{
		milliSec = delayInMilli;
	}

	public void requestOperation()
	{
		requestOperation( milliSec );
	}

	public void requestOperation( int delayInMilliSec )
	{
		// Removing the pending run first makes repeated requests restart the delay instead of
		// queuing several runs of runOp.
		requestHandler.removeCallbacks( requestRunnable );
		requestHandler.postDelayed( requestRunnable, delayInMilliSec );
	}
}
