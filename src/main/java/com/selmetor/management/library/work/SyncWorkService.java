/*
 * Bound service that exposes one process-wide SyncWorkAdapter to the sync framework; the adapter
 * is built once under a static lock in onCreate, and onBind returns its binder.
 */
package com.selmetor.management.library.work;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncWorkService extends Service
{
	private static final Object syncAdapterLock = new Object();
	private static SyncWorkAdapter adapter = null;

	public SyncWorkService()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		synchronized (syncAdapterLock)
		{
			if (adapter == null)
			{
				adapter = new SyncWorkAdapter( getApplicationContext(), true );
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return adapter.getSyncAdapterBinder();
	}
}
