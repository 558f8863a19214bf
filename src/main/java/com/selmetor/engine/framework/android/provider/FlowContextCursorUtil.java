/*
 * Maps FlowContextRow objects to and from rows of the flow context table served by
 * FlowContextProvider. getNext reads the row at the cursor's current position into a new object.
 * getContentValues turns an object back into column values for writing. getDefaultContentUri
 * points the base class at that provider's URI, and getInstance hands out one shared object.
 */
package com.selmetor.engine.framework.android.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.management.library.content.BaseCursorUtil;

public class FlowContextCursorUtil extends BaseCursorUtil<FlowContextRow> {
	private static FlowContextCursorUtil util;
	
	private FlowContextCursorUtil() {}
	
	/**
	 * Creates the shared object on the first call and returns that same object on every later
	 * call.
	 */
	public static FlowContextCursorUtil getInstance() {
		if (util == null) {
			util = new FlowContextCursorUtil();
		}
		
		return util;
	}
	
	@Override
	public FlowContextRow[] getArrayOfCount(int count) {
		return new FlowContextRow[count];
	}

	@Override
	public FlowContextRow getNext(Cursor cursor) {
		FlowContextRow result = new FlowContextRow();
		result.setId(this.getLong(cursor, FlowContextProvider.KEY_ID));
		result.setFlowId(this.getString(cursor, FlowContextProvider.KEY_FLOW_ID));
		// The instance id is stored in the table's case_id column, so the column name and the
		// field name differ.
		result.setInstanceId(this.getString(cursor, FlowContextProvider.KEY_CASE_ID));
		result.setContextId(this.getString(cursor, FlowContextProvider.KEY_CONTEXT_ID));
		result.setValue(this.getString(cursor, FlowContextProvider.KEY_VALUE));
		return result;
	}

	@Override
	public FlowContextRow extractFromBundle(Bundle bundle, FlowContextRow item) {
		//Not implemented by this cursor util.
		return null;
	}

	@Override
	public ContentValues getContentValues(FlowContextRow item) {
		ContentValues cv = new ContentValues();
		
		// No _id value is put, so on insert the table's autoincrement key assigns one. The id that
		// getNext reads is never written back from the object.
		cv.put(FlowContextProvider.KEY_CASE_ID,item.getInstanceId());
		cv.put(FlowContextProvider.KEY_CONTEXT_ID,item.getContextId());
		cv.put(FlowContextProvider.KEY_FLOW_ID,item.getFlowId());
		cv.put(FlowContextProvider.KEY_VALUE, item.getValue());
		
		return cv;
	}

	@Override
	public Uri getDefaultContentUri() {
		return FlowContextProvider.CONTENT_URI; //contract for the content provider of this object
	}

}
