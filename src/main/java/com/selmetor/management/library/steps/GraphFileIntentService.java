/*
 * Runs saves of cached graphs off the main thread. Each intent names a cached item; the service
 * saves it through GraphFileCacheAdapter.saveItem, then sends an empty message back through the
 * caller's messenger to report that the save is finished.
 */
package com.selmetor.management.library.steps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class GraphFileIntentService extends IntentService {
	private static final String TAG = "GraphFileIntentService";

	/**
	 * Name of the key that sends the message.
	 */
	public static final String KEY_MSGR = "Messenger";
	public static final String KEY_ITEM_ID = "itemId";
	private static final String GRAPH_FILE = "GraphFile";
	private static final String MESSAGE_NOT_SENT = "Message not sent";

	public GraphFileIntentService() {
		super(GRAPH_FILE);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		String itemId = extras.getString(KEY_ITEM_ID);
		// A missing or empty id ends the intent with no save and no reply.
		if( null == itemId || itemId.length() == 0 ){
			return;
		}
		Messenger messenger = (Messenger) extras.get(KEY_MSGR);
		
		GraphFileCacheAdapter.saveItem(itemId);

		Message messageObj = new Message();
		Bundle bun = new Bundle();
		messageObj.setData(bun);
		// A failed send only logs a warning; the save has already been done by then.
		try {
			messenger.send(messageObj);
		} catch (RemoteException e) {
			Log.w(TAG, MESSAGE_NOT_SENT);
		}

	}
}
