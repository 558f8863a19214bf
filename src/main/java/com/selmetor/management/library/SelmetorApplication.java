package com.selmetor.management.library;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The application object. It hands out itself as the shared Context, the private workspace
 * directory, one scheduled executor, and passes memory trims on to its listeners. The analytics
 * events and screen views are written to the log.
 */
public class SelmetorApplication extends Application {
	private static final String TAG = "SelmetorApplication";

	/**
	 * This stays null until attachBaseContext runs. getContext and getDir both depend on it.
	 */
	private static SelmetorApplication instance;
	private static ScheduledExecutorService scheduledExecutor;

	/**
	 * Listeners are kept once each, so adding the same listener again changes nothing.
	 */
	private final Set<TrimMemoryListener> trimMemoryListeners =
			Collections.synchronizedSet(new LinkedHashSet<TrimMemoryListener>());

	public interface TrimMemoryListener {
		void onTrimMemory();
	}

	/**
	 * Set here rather than in onCreate: content providers are created, and may ask for the context,
	 * before the application's onCreate runs.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * The app's private workspace directory; all relative file paths are resolved against it.
	 */
	public static File getDir() {
		// Context.getDir creates the directory if it does not exist yet.
		return instance.getDir(ApplicationSettings.WORKSPACE, MODE_PRIVATE);
	}

	public static synchronized ScheduledExecutorService getScheduledExecutor() {
		if (scheduledExecutor == null) {
			// Created on first use. Its single thread runs scheduled tasks one at a time, in
			// order.
			scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		}
		return scheduledExecutor;
	}

	public static void sendEvent(String category, String action, String label) {
		Log.i(TAG, "event: " + category + " / " + action + " / " + label);
	}

	/**
	 * source is the Activity or Fragment the event comes from.
	 */
	public static void sendEvent(Object source, String category, String action, String label) {
		Log.i(TAG, "event from " + sourceName(source) + ": " + category + " / " + action + " / " + label);
	}

	public static void sendEvent(Object source, String category, String action, String label, long value) {
		Log.i(TAG, "event from " + sourceName(source) + ": " + category + " / " + action + " / " + label + " = " + value);
	}

	private static String sourceName(Object source) {
		// A null source is logged as "-".
		return source == null ? "-" : source.getClass().getSimpleName();
	}

	public void sendScreenView(String screenName) {
		Log.i(TAG, "screen: " + screenName);
	}

	/**
	 * Width of the screen in dp.
	 */
	public int getScreenWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, 1080 px at density 2.625 gives 411 dp after rounding.
		return Math.round(metrics.widthPixels / metrics.density);
	}

	/**
	 * Height of the screen in dp.
	 */
	public int getScreenHeight() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return Math.round(metrics.heightPixels / metrics.density);
	}

	/**
	 * A dimension resource in pixels.
	 */
	public float getResourceDimension(int dimenId) {
		return getResources().getDimension(dimenId);
	}

	public void addTrimMemoryListener(TrimMemoryListener listener) {
		// Null listeners are ignored, so onTrimMemory never meets one.
		if (listener != null) {
			trimMemoryListeners.add(listener);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Every trim level is passed on the same way; listeners are not told the level.
		super.onTrimMemory(level);
		TrimMemoryListener[] listeners;
		// Iterating a synchronized set needs its lock. The copy lets listeners run outside the
		// lock, and a listener may add listeners without disturbing this loop.
		synchronized (trimMemoryListeners) {
			listeners = trimMemoryListeners.toArray(new TrimMemoryListener[0]);
		}
		for (TrimMemoryListener listener : listeners) {
			listener.onTrimMemory();
		}
	}
}
