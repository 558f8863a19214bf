/*
 * Tells the GCM library receiver to hand broadcasts to GCMIntentService by returning its canonical
 * class name.
 */
package com.selmetor.management.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class SelmetorBroadcastReciever extends GCMBroadcastReceiver{

	@Override
	protected String getGCMIntentServiceClassName(Context context){
		return GCMIntentService.class.getCanonicalName();
	}
	
	

}
