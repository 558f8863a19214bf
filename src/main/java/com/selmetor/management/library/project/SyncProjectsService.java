/*
 * Bound service that gives the system's sync framework the binder of one process-wide
 * SyncProjectAdapter.
 */
package com.selmetor.management.library.project;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncProjectsService extends Service{

        private static final Object syncAdapterLock = new Object();
        private static SyncProjectAdapter adapter =null;

        @Override
        public void onCreate(){
                // The lock ensures concurrent service creations build the shared static adapter
                // only once.
                synchronized( syncAdapterLock ){
                        if( adapter == null ){
                                adapter = new SyncProjectAdapter(getApplicationContext(), true);
                        }
                }
        }

  /**
   * Return an object that allows the system to invoke
   * the sync adapter.
   *
   */
  @Override
  public IBinder onBind(Intent intent) {
        // Depends on onCreate having created the adapter, which the service lifecycle runs before
        // onBind.
        return adapter.getSyncAdapterBinder();
  }
}
