// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (gcm.jar is not served
// and the GCM service is shut down). Only the members the app calls; no push service is contacted.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The registration id stored by the last REGISTRATION intent, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, a stored id survives app version changes.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** No push service exists here: the request is only logged, so the id stays "". */
    public static void register(Context context, String... senderIds) {
        Log.i("GCMRegistrar", "no push service; registration not sent");
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
