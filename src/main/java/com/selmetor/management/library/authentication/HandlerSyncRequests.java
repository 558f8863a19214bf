package com.selmetor.management.library.authentication;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Receives the reply of a background save and then asks for a sync of the account, if one
 * exists. The activity is held weakly so a pending reply does not keep it alive.
 */
public class HandlerSyncRequests extends Handler {
	private final WeakReference<Activity> activityReference;

	public HandlerSyncRequests(Activity activity) {
		this.activityReference = new WeakReference<Activity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		// This is null once the activity has been collected; the message is then dropped.
		Activity activity = activityReference.get();
		if (activity != null) {
			// The message content is ignored: any message requests the sync. The application
			// context is passed, so the sync request does not hold on to the activity.
			Synchronization.handleSyncRequest(activity.getApplicationContext(), 0);
		}
	}
}
