/*
 * Implements the account manager's authenticator for this account type. addAccount, and a token
 * request that cannot sign in, both return a Bundle holding an Intent for LoginRegisterActivity,
 * which the account manager uses to show the login page. Otherwise getAuthToken signs in with the
 * stored password through NewRegistrationAuthProcessor and returns the token directly. The other
 * operations return null, a fixed false, or throw.
 */
package com.selmetor.management.library.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The authenticator of the library's account type. Adding an account opens LoginRegisterActivity;
 * a token is got by signing in again with the stored (encrypted) password.
 */
public class SelmetorAccountAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Returned as KEY_ACCOUNT_TYPE in every token result.
	 */
	public static final String ACCOUNT_TYPE = "com.selmetor.management.library";
	private final Context context;

	public SelmetorAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return getLoginIntentBundle(response, authTokenType, null);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		String password = AccountManager.get(context).getPassword(account);
		// A null stored password skips the sign-in and yields an empty token, so that case also
		// falls through to the login intent.
		String authToken = password == null ? "" : new NewRegistrationAuthProcessor().authenticate(account.name, password);
		if (TextUtils.isEmpty(authToken)) {
			// the stored password no longer signs in: ask the user
			return getLoginIntentBundle(response, authTokenType, account.name);
		}
		// A bundle holding KEY_AUTHTOKEN tells the account manager the token is ready, with no
		// user interaction.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	/**
	 * The response goes into the intent so the login activity can deliver its result to the
	 * waiting caller. The user name is added only when an existing account has to sign in again;
	 * addAccount passes null.
	 */
	private Bundle getLoginIntentBundle(AccountAuthenticatorResponse response, String authTokenType, String userName) {
		Intent intent = new Intent(context, LoginRegisterActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra(LoginRegisterActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		if (userName != null) {
			intent.putExtra(LoginRegisterActivity.PARAM_USERNAME, userName);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Reports that no feature is supported, whatever list is asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
