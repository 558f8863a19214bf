package com.selmetor.management.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waits for loaders and background writes, which run on real threads under Robolectric. */
public final class PeopleTestSupport {
    private PeopleTestSupport() {
    }

    /**
     * Each round runs 20 ms of main-looper time and sleeps 20 ms. After 1000 rounds, about 20 s,
     * the test fails.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Keeps profile searches local: with no network ProfileLoaderQueue asks no server. */
    public static void goOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
