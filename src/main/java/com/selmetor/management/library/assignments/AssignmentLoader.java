/*
 * Supplies the base data loader with what it needs to load assignments: the assignment content
 * provider URI, a converter from cursor rows to Assignment objects, and a blank Assignment when an
 * empty object is asked for.
 */
package com.selmetor.management.library.assignments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.content.BasicDataLoader;

public class AssignmentLoader extends BasicDataLoader<Assignment> {

	public AssignmentLoader(Context context) {
		super(context);
	}

	@Override
	protected Assignment getEmptyObject() {
		return new Assignment();
	}

	@Override
	protected Assignment[] extractDataObjects(Cursor cursor) {
		return AssignmentCursorUtil.getInstance().extractArrayFromCursor(cursor);
	}

	@Override
	protected Uri getContentUri() {
		return AssignmentContentProvider.CONTENT_URI;
	}
}
