/*
 * Maps Work records to and from the work_* columns, using cursor rows, Bundles and ContentValues,
 * for the store at WorkContentProvider.CONTENT_URI. A single shared instance is created on first
 * request and then reused. touchObject stamps a stored work with the current time and moves its
 * status toward "update" while keeping deletion states. touchObjectinBackground runs the same step
 * on an AsyncTask worker thread.
 */
package com.selmetor.management.library.work;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.util.Date;

public class WorkCursorUtil extends BaseCursorUtil<Work> {

	/**
	 * Holds the shared instance; it stays null until the first getInstance call.
	 */
	private static WorkCursorUtil util;

	private WorkCursorUtil() {
	}

	public static WorkCursorUtil getInstance() {
		if (util == null) {
			util = new WorkCursorUtil();
		}
		return util;
	}

	@Override
	public Work[] getArrayOfCount(int count) {
		return new Work[count];
	}

	@Override
	public Work getNext(Cursor cursor) {
		// Builds a new Work from the cursor's current row. The column keys are the same ones
		// getContentValues writes, so a stored work reads back with the same fields.
		Work item = new Work();
		item.setId(getLong(cursor, "_id"));
		item.setWorkId(getString(cursor, "work_serverId"));
		item.setFlowId(getString(cursor, "work_flowid"));
		item.setDescription(getString(cursor, "work_description"));
		item.setProjectId(getString(cursor, "work_projectId"));
		item.setName(getString(cursor, "work_name"));
		item.setDueOn(getDate(cursor, "work_dueon"));
		item.setCreatedOn(getDate(cursor, "work_createdon"));
		item.setCreatedById(getString(cursor, "work_createdBy"));
		item.setLastUpdate(getDate(cursor, "work_lastUpdate"));
		item.setStatus(getString(cursor, "work_status"));
		item.setFlowType(getString(cursor, "work_flowtype"));
		return item;
	}

	@Override
	public Work extractFromBundle(Bundle data, Work item) {
		// Fills and returns the caller's item rather than a copy. String fields overwrite, so a
		// missing key sets that field to null, because Bundle.getString returns null when the key
		// is absent.
		long id = data.getLong("_id");
		item.setId(id);
		item.setDescription(data.getString("work_description"));
		item.setFlowId(data.getString("work_flowid"));
		item.setProjectId(data.getString("work_projectId"));
		item.setWorkId(data.getString("work_serverId"));
		item.setStatus(data.getString("work_status"));
		item.setFlowType(data.getString("work_flowtype"));
		item.setName(data.getString("work_name"));
		item.setCreatedById(data.getString("work_createdBy"));
		// Bundle.getLong returns 0 for a missing key, so 0 means "absent" here. For example, a
		// bundle without work_dueon leaves the item's existing due date untouched.
		long dlong = data.getLong("work_createdon");
		if (0L != dlong) {
			item.setCreatedOn(new Date(dlong));
		}
		dlong = data.getLong("work_dueon");
		if (0L != dlong) {
			item.setDueOn(new Date(dlong));
		}
		dlong = data.getLong("work_lastUpdate");
		if (0L != dlong) {
			item.setLastUpdate(new Date(dlong));
		}
		return item;
	}

	@Override
	public ContentValues getContentValues(Work item) {
		// The row id (_id) is read by getNext and extractFromBundle but never put here, so inserts
		// and updates leave the row id to the store.
		ContentValues values = new ContentValues();
		values.put("work_name", item.getName());
		setContentValueDate(values, "work_createdon", item.getCreatedOn());
		setContentValueDate(values, "work_dueon", item.getDueOn());
		setContentValueDate(values, "work_lastUpdate", item.getLastUpdate());
		values.put("work_flowtype", item.getFlowType());
		values.put("work_description", item.getDescription());
		values.put("work_flowid", item.getFlowId());
		values.put("work_serverId", item.getWorkId());
		values.put("work_projectId", item.getProjectId());
		values.put("work_status", item.getStatus());
		values.put("work_createdBy", item.getCreatedById());
		return values;
	}

	@Override
	public Uri getDefaultContentUri() {
		return WorkContentProvider.CONTENT_URI;
	}

	public void touchObject(ContentResolver cr, String id) {
		// Looks up works by server id. Only the first match is stamped and updated, and when
		// nothing matches the call does nothing.
		String where = getWhereEqualToString("work_serverId", id);
		Work[] stationObjects = getItems(cr, where);
		if (stationObjects.length >= 1) {
			stationObjects[0].setLastUpdate(new Date());
			String status = stationObjects[0].getStatus();

			// Deletion states are kept so a touch never revives a row queued for removal; a null
			// status is treated as a state that is not a deletion.
			if (!"marked_for_deletion".equals(status) && !"delete".equals(status) && !"just_delete".equals(status)) {
				// A work still marked "new" keeps that status. Any other non-deletion status,
				// including null, becomes "update". For example, status null gives
				// "new".equals(null) false, so the status becomes "update".
				if ("new".equals(status)) {
					status = "new";
				} else {
					status = "update";
				}
				stationObjects[0].setStatus(status);
			}

			updateItem(cr, stationObjects[0], where);
		}
	}

	/**
	 * Returns at once while touchObject runs on the worker thread; the argument 0 passed to
	 * execute is ignored by doInBackground.
	 */
	public void touchObjectinBackground(final ContentResolver cr, final String id) {
		AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>() {

			@Override
			protected Void doInBackground(Integer... params) {
				touchObject(cr, id);
				return null;
			}
		};
		task.execute(0);
	}


}
