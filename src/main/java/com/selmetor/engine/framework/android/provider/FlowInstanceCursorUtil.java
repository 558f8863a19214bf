/*
 * Maps FlowInstanceData objects to and from rows of the flowinstance table served by
 * FlowInstanceNodeProvider. Each row ties a tree flow, an assignment, a quex and a case together
 * with a sync status. getNext reads the cursor's current row into a new object, and
 * getContentValues builds the column values for writing it back. getDefaultContentUri gives the
 * base class the provider's URI, and getInstance returns one shared object.
 */
package com.selmetor.engine.framework.android.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.content.BaseCursorUtil;

public class FlowInstanceCursorUtil extends BaseCursorUtil<FlowInstanceData> {
	private static FlowInstanceCursorUtil util;
	
	private FlowInstanceCursorUtil() {}
	
	public static FlowInstanceCursorUtil getInstance() {
		if (util == null) {
			util = new FlowInstanceCursorUtil();
		}
		
		return util;
	}
	
	@Override
	public FlowInstanceData[] getArrayOfCount(int count) {
		return new FlowInstanceData[count];
	}

	@Override
	public FlowInstanceData getNext(Cursor cursor) {
		FlowInstanceData result = new FlowInstanceData();
		result.setId(this.getLong(cursor, FlowInstanceNodeProvider.KEY_ID));
		result.setTreeFlowId(this.getString(cursor, FlowInstanceNodeProvider.TREEFLOW_ID));
		result.setAssignmentId(this.getString(cursor, FlowInstanceNodeProvider.ASSIGNMENT_ID));
		// INSTANCE_ID names the case_id column, so the instance id is read from and written to
		// case_id.
		result.setInstanceId(this.getString(cursor, FlowInstanceNodeProvider.INSTANCE_ID));
		result.setQuexId(this.getString(cursor, FlowInstanceNodeProvider.QUEX_ID));
		result.setSyncStatus(this.getString(cursor, FlowInstanceNodeProvider.SYNC_STATUS));
		return result;
	}

	@Override
	public FlowInstanceData extractFromBundle(
			Bundle bundle, FlowInstanceData item) {
		//Not implemented by this cursor util.
		return null;
	}

	@Override
	public ContentValues getContentValues(FlowInstanceData item) {
		// The table declares all five text columns NOT NULL. If any of these fields is null, the
		// database insert returns no row id and the provider's insert throws SQLException. The _id
		// column is left out so that the table assigns it.
		ContentValues cv = new ContentValues();
		
		cv.put(FlowInstanceNodeProvider.INSTANCE_ID,item.getInstanceId());
		cv.put(FlowInstanceNodeProvider.QUEX_ID,item.getQuexId());
		cv.put(FlowInstanceNodeProvider.TREEFLOW_ID,item.getTreeFlowId());
		cv.put(FlowInstanceNodeProvider.SYNC_STATUS,item.getSyncStatus());
		cv.put(FlowInstanceNodeProvider.ASSIGNMENT_ID, item.getAssignmentId());

		
		return cv;
	}

	@Override
	public Uri getDefaultContentUri() {
		return FlowInstanceNodeProvider.CONTENT_URI; //contract for the content provider of this object
	}


}
