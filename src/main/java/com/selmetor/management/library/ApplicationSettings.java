/*
 * Holds app-wide constants and static helpers. It reads the current user ID from the device's
 * account store, or checks whether any account of the app's type exists. It reads the host URL and
 * port from string resources on first use and caches them in static fields. It also checks for an
 * active network connection.
 */
package com.selmetor.management.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApplicationSettings {
	public static final String WORKSPACE = "flowbitspace";
	public static final String UNREGISTERED_USER = "you";
	public static final String NEW_INSTALL = "newInstall";
	public static final String KEY_SAMPLES_ADJUSTED = "samplesAdj";
	/**
	 * Sample IDs are built from the unregistered user name, e.g. "you--howtoproject"; the sample
	 * work and assignment IDs share one value.
	 */
	public static String SAMPLE_PROJ_ID_HOWTO = UNREGISTERED_USER + "--howtoproject";
	public static String SAMPLE_WORK_ID_NOTEBOOK = UNREGISTERED_USER + "--notebooktutorial";
	public static String SAMPLE_ASSIGN_ID_NOTEBOOK = UNREGISTERED_USER + "--notebooktutorial";
	public static final String EMAIL_REGEX = "[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}";
	private static String PORT_HOST = null;
	private static String URL_HOST = null; 
	
	public static String getCurrentUserId(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.selmetor.management.library");
		// Only the first account of this type counts; with no accounts the user is "you".
		String userId = accounts.length == 0 ? UNREGISTERED_USER : accounts[0].name;
		return userId;
	}
	
	public static boolean areThereAnyRegisteredUsers(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.selmetor.management.library");
		boolean userRegisteredCheck = accounts.length > 0; 
		return userRegisteredCheck;
	}

	
	public static final String getHostUrl(Context ctx) {
		// Resources are read on the first call only; later calls return the cached value whatever
		// context is passed.
		if (URL_HOST == null) {
			URL_HOST = ctx.getString(com.selmetor.android.common.R.string.host_url);
		}
		return URL_HOST;
	}
	
	public static final String getHostPort(Context ctx) {
		if (PORT_HOST == null) {
			PORT_HOST = ctx.getString(com.selmetor.android.common.R.string.host_port);
		}
		return PORT_HOST;
	}
	
	
	public static final boolean isNetworkConnected(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) 
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which yields false here.
        boolean networkOnline = (networkInfo != null && networkInfo.isConnected());
        return networkOnline;
	}
}
