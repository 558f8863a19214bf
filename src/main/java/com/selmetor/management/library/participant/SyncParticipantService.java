/*
 * Binds the participant sync adapter for the system. One adapter is shared by every instance of
 * this service; it is created once under a static lock, and each bind returns its binder.
 */
package com.selmetor.management.library.participant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncParticipantService extends Service {
    private static final Object syncAdapterLock = new Object();
    private static SyncParticipantAdapter adapter = null;
    
    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (adapter == null) {
                adapter = new SyncParticipantAdapter(getApplicationContext(), true);
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}
