/*
 * Loads assignments from the provider's content URI into arrays through AssignmentCursorUtil,
 * newest assignment first.
 */
package com.selmetor.management.library.assignments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.content.BasicArrayDataLoader;

import java.text.MessageFormat;

public class AssignmentArrayLoader extends BasicArrayDataLoader<Assignment> {

	/**
	 * Formats to assignments.assignments_assignedon DESC; the table prefix keeps the column tied
	 * to the assignments table in the provider's join with profile.
	 */
	private static final String SORT_ORDER = 
			MessageFormat.format("{0}.{1} DESC", AssignmentContentProvider.DATABASE_TABLE, AssignmentContentProvider.KEY_ASSIGNEDON);
	
	public AssignmentArrayLoader(Context context) {
		super(context);
	}

	@Override
	protected Assignment[] extractDataArray(Cursor cursor) {
		Assignment []assignments = AssignmentCursorUtil.getInstance().extractArrayFromCursor(cursor);
		return assignments;
	}

	@Override
	protected Uri getContentUri() {
		return AssignmentContentProvider.CONTENT_URI;
	}
	
	@Override
	public String getSortOrder() {
		return SORT_ORDER;
	}
}
