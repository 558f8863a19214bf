package com.selmetor.management.library.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.selmetor.management.library.SelmetorApplication;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that request syncs of the bigcookie and fileobject providers for the single
 * account of type com.selmetor.management.library.
 */
public final class Synchronization {

	public static final int SIGNED_IN=999;
	public static final String LAST_SYNC = "LastSync";

	/**
	 * Main purpose of this method is to hook into an Activity and
	 * Force Synchronization of the Selmetor Content Providers.
	 * 
	 * This depends on this application having a single account that
	 * is valid in the Android Account Manager.
	 *  
	 * @param parentActivity used to add an account if (currently) no account exists
	 * @param promptForAccountIfNoneExist whether to ask the user to sign in when no account exists
	 */
	public static void handleSyncRequest(Activity parentActivity, final Handler handler, final int msecs, boolean promptForAccountIfNoneExist) {
		AccountManager accountManager = AccountManager.get(parentActivity.getApplicationContext());
		final Account[] accounts;
		accounts = accountManager.getAccountsByType("com.selmetor.management.library");
		// With no account, sign-in is offered only when asked for; with more than one account
		// nothing is synced.
		if (accounts.length==0) {
			if (promptForAccountIfNoneExist) {
				// The callback is an inner class, so a throwaway Synchronization instance is
				// needed to create it.
				accountManager.addAccount("com.selmetor.management.library", "com.selmetor.management.library", null, null, parentActivity, (new Synchronization()).new LoginRegistrationCallback(accountManager), handler);
			}
		} else if (accounts.length<=1)  // Currently, we will support sync request only for 1 account
			forceSynchronization(accounts, msecs);
	}
	
	/**
	 * Main purpose of this method is to hook into an Activity and
	 * Force Synchronization of the Selmetor Content Providers.
	 * 
	 * This depends on this application having a single account that
	 * is valid in the Android Account Manager.
	 */
	public static void handleSyncRequest(Context cntxt, final int msecs) {
		AccountManager accountManager = AccountManager.get(cntxt);
		final Account[] accounts;
		accounts = accountManager.getAccountsByType("com.selmetor.management.library");
		// Syncs only when exactly one account exists; zero or several accounts do nothing.
		if (accounts.length==1) {
			forceSynchronization(accounts, msecs);
		}
	}
	
	/**
	 * Starts the add-account flow only when no account exists; an existing account is left as is
	 * and no sync is requested.
	 */
	public static void handleSigninRequest(Activity parentActivity, final Handler handler, final int msecs) {
		AccountManager accountManager = AccountManager.get(parentActivity.getApplicationContext());
		final Account[] accounts;
		accounts = accountManager.getAccountsByType("com.selmetor.management.library");
		if (accounts.length==0) {
			accountManager.addAccount("com.selmetor.management.library", "com.selmetor.management.library", null, null, parentActivity, (new Synchronization()).new LoginRegistrationCallback(accountManager), handler);
		} 
	}

	/**
	 * Schedules both syncs with no delay between them.
	 */
	public static void forceSynchronization(final Account[] accounts) {
		forceSynchronization(accounts, 0);
	}

	public static void synchronizeIfNeeded(Activity parentActivity, final Handler handler, final int msecs, final boolean promptForAccountIfNoneExist) {
		SharedPreferences appPrefs = parentActivity.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
		Date currentTime = new Date();
		// A missing "lastSync" value defaults to now, so the first call never syncs. Note the key
		// differs in case from LAST_SYNC.
		long lastSyncMSecs = appPrefs.getLong("lastSync", currentTime.getTime());
		// Syncs only when the stored time is more than 10 seconds old, e.g. stored 1000 ms and now
		// 12000 ms gives 1000 < 2000.
		if (lastSyncMSecs<(currentTime.getTime()-(10 * 1000))) // if greater than 10 seconds
			handleSyncRequest(parentActivity, handler, msecs, promptForAccountIfNoneExist);
	}
	
	/**
	 * Only the first account is used. The bigcookie sync runs at once and the fileobject sync runs
	 * msecs milliseconds later on the shared scheduled executor.
	 */
	public static void forceSynchronization(final Account[] accounts, final int msecs) {
		if (accounts==null||accounts.length==0) return;
		final Account dbAccount = accounts[0];
		// Expedited and forced extras make the sync run immediately, even when automatic sync is
		// off.
		final Bundle settingsBundle = new Bundle();
		settingsBundle.putBoolean(
				ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		settingsBundle.putBoolean(
				ContentResolver.SYNC_EXTRAS_FORCE, true);
		settingsBundle.putBoolean(
				ContentResolver.SYNC_EXTRAS_FORCE, true);
		
		Runnable bigCookieSyncRunnable = new Runnable() {
		    @Override
		    public void run() {
				ContentResolver.requestSync(dbAccount, "com.selmetor.management.providers.bigcookie", settingsBundle);
		    }
		};
		Runnable fileObjectSyncRunnable = new Runnable() {
		    @Override
		    public void run() {
				ContentResolver.requestSync(dbAccount, "com.selmetor.management.providers.fileobject", settingsBundle);
		    }
		};
		final ScheduledExecutorService worker = SelmetorApplication.getScheduledExecutor();
		worker.schedule(bigCookieSyncRunnable, 0, TimeUnit.MILLISECONDS);
		worker.schedule(fileObjectSyncRunnable, msecs, TimeUnit.MILLISECONDS);
	}

	/**
	 * After an account is added, requests both provider syncs for the first account found, with no
	 * extras. Returns quietly if the account list is still empty.
	 */
	private final class LoginRegistrationCallback implements AccountManagerCallback<Bundle> {
		private final AccountManager am;
		
		private LoginRegistrationCallback(AccountManager am) {
			this.am = am;
		}

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			Account[] accounts;
			accounts = am.getAccountsByType("com.selmetor.management.library");
			if (accounts==null||accounts.length==0) return;
			final Account dbAccount = accounts[0];
			final Bundle settingsBundle = new Bundle();
			ContentResolver.requestSync(dbAccount, "com.selmetor.management.providers.bigcookie", settingsBundle);
			ContentResolver.requestSync(dbAccount, "com.selmetor.management.providers.fileobject", settingsBundle);
		}
	}

}
