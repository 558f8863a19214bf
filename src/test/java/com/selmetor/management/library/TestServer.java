package com.selmetor.management.library;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server on a free port and points the app's host setting at it: the port
 * is put into ApplicationSettings' cache of R.string.host_port, which the app reads from then on.
 */
public final class TestServer {
    private TestServer() {
    }

    public static AppServer start() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or leftover servers never clash;
        // getPort reports the one actually bound.
        AppServer server = AppServer.start(0, null);
        Field port = ApplicationSettings.class.getDeclaredField("PORT_HOST");
        port.setAccessible(true);
        // The field is static, so set(null, ...) writes the class-wide cache; this must run before
        // the app first reads the host port.
        port.set(null, String.valueOf(server.getPort()));
        return server;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20-second limit; fail throws, so a condition that never holds ends the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
