/*
 * Receives GCM callbacks. Registration, unregistration and errors are only logged, while every
 * incoming message forces a synchronization of all accounts of the library account type.
 */
package com.selmetor.management.gcm;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selmetor.management.library.authentication.Synchronization;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService{
	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String string){
		Log.v("GCM selmetor Register", string);
	}
	
	@Override
	protected void onUnregistered(Context context, String string){
		Log.v("GCM selmetor Unregister", string);
	}
	

	@Override
	protected void onError(Context context, String string){
		Log.e("GCMflowbit", string);
	}

	@Override
	protected void onMessage(Context context, Intent intent){
		Log.v("GCMflowbit", "onMessage recieved intent");
		// The message content is never read, so any push triggers the same sync of every matching
		// account, with 5000 passed through.
		Synchronization.forceSynchronization(
						AccountManager.get(getApplicationContext())
        	.getAccountsByType("com.selmetor.management.library"), 
        5000);
	}
	
}
