package com.selmetor.management.library.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the binder of the library's authenticator.
 */
public class AccountAuthenticatorService extends Service {
	private SelmetorAccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		// One authenticator is created per service instance, so every bind returns the same
		// binder.
		authenticator = new SelmetorAccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
