/*
 * A bound service that lazily creates one NewSyncBigCookieAdapter, shared by all instances in the
 * process, and hands the sync framework its binder.
 */
package com.selmetor.management.bigcookie;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncBigCookieService extends Service{
	private static final Object syncAdapterLock = new Object();
	private static NewSyncBigCookieAdapter adapter = null;
	@Override
	public void onCreate() {
		synchronized(syncAdapterLock) {
			// The static lock keeps two concurrent onCreate calls from each building an adapter.
			if (adapter == null)adapter = new NewSyncBigCookieAdapter(getApplicationContext(), true);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return adapter.getSyncAdapterBinder();
	}
}
