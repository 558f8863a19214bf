/*
 * Checks that a push message leads to a sync request. A RECEIVE broadcast for the app's package is
 * delivered on the main looper, the receiver starts GCMIntentService, the test runs that service's
 * handler directly, and it then polls until the content resolver shows a sync request for the
 * account on the provider authority.
 */
package com.selmetor.management.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selmetor.management.library.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushSyncTest {

    @Test
    public void pushMessageRequestsASync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("di@example.com", "com.selmetor.management.library");
        // The account is added so that the sync request has an account to target, which the status
        // lookup below uses.
        AccountManager.get(app).addAccountExplicitly(account, "PW", null);

        // the push service's broadcast reaches the app's receiver, which hands it to GCMIntentService
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the receiver started is reused below to run the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildIntentService(GCMIntentService.class, started).handleIntent();
        // The sync request is polled for rather than checked once, because it is not in place as
        // soon as handleIntent returns.
        TestServer.waitFor(() -> {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.selmetor.management.providers.bigcookie");
            return status != null && status.syncRequests > 0;
        });
    }
}
