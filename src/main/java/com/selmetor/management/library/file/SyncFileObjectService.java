/*
 * Bound service that shares one NewSyncFileObjectAdapter across all instances and returns its sync
 * binder to whoever binds.
 */
package com.selmetor.management.library.file;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncFileObjectService extends Service {
    private static final Object syncAdapterLock = new Object();
    private static NewSyncFileObjectAdapter adapter = null;
	
	@Override
	public void onCreate() {
        // The static lock makes sure concurrent onCreate calls build the adapter only once, before
        // onBind reads it.
        synchronized (syncAdapterLock) {
            if (adapter == null) {
                adapter = new NewSyncFileObjectAdapter(getApplicationContext(), true);
            }
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return adapter.getSyncAdapterBinder();
	}
}
