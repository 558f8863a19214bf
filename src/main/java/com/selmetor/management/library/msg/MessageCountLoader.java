package com.selmetor.management.library.msg;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Counts messages with one aggregate projection, e.g. "COUNT(*) AS count" read back under the key
 * "count". The result is the first row's value of that column, or "" when there is no row, so a
 * caller gets either "" or a decimal number.
 */
public class MessageCountLoader extends AsyncTaskLoader<String> {
	private static final String EMPTY = "";

	private String keyId;
	private String projection;
	private String selection;
	private Uri uri;

	public MessageCountLoader(Context context) {
		super(context);
	}

	@Override
	public String loadInBackground() {
		String count = EMPTY;
		Cursor cursor = getContext().getContentResolver().query(uri,
				new String[] { projection }, selection, null, null);
		if (cursor != null) {
			// This is -1 when keyId names no returned column, which leaves the result "".
			int index = cursor.getColumnIndex(keyId);
			if (cursor.moveToFirst() && index >= 0 && !cursor.isNull(index)) {
				// A NULL value also gives "". A count of zero gives "0".
				count = String.valueOf(cursor.getLong(index));
			}
			cursor.close();
		}
		return count;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Loads again every time loading starts; no earlier result is kept.
		forceLoad();
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
