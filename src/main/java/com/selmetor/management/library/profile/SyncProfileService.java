package com.selmetor.management.library.profile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the binder of the profile sync adapter.
 */
public class SyncProfileService extends Service {	
	//object to use as a thread-safe lock
	private static final Object syncAdapterLock = new Object();
	
	//we're going to make one of these, and one only
	private static SyncProfileAdapter adapter = null;
	
	@Override
	public void onCreate() {
		// The lock keeps concurrent onCreate calls from creating two adapters.
		synchronized(syncAdapterLock) {
			if (adapter == null) {
				adapter = new SyncProfileAdapter(getApplicationContext(), true);
			}
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns the binder of the single shared adapter built in onCreate.
		return adapter.getSyncAdapterBinder();
	}
}
