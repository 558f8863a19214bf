// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (gcm.jar is not
// served): hands every GCM intent it receives to the app's intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
        // Unlike the library, no wake lock is held.
        context.startService(serviceIntent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
