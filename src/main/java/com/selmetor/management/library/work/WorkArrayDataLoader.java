/*
 * A BasicArrayDataLoader over WorkContentProvider: the base loader runs the query, WorkCursorUtil
 * turns the cursor into Work objects, and the sort order puts the most recent work_lastUpdate
 * first.
 */
package com.selmetor.management.library.work;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.content.BasicArrayDataLoader;

/**
 * Loads the work rows matching the where clause as an array, newest update first.
 */
public class WorkArrayDataLoader extends BasicArrayDataLoader<Work> {

    public WorkArrayDataLoader(Context context) {
        super(context);
    }

	@Override
	protected Uri getContentUri() {
		return WorkContentProvider.CONTENT_URI;
	}

	@Override
	protected Work[] extractDataArray(Cursor cursor) {
		return WorkCursorUtil.getInstance().extractArrayFromCursor(cursor);
	}

    /**
     * Forcing a load here makes every start of the loader run a fresh query.
     */
    @Override protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

	@Override
	public String getSortOrder()
	{
		return WorkContentProvider.KEY_LASTUPDATE + " DESC";
	}
}
