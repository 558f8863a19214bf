/*
 * Binds assignment cursor columns to row views as SimpleCursorAdapter does, except that the
 * last-updated column is shown as a date in the device's date format.
 */
package com.selmetor.management.library.assignments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;

public class AssignmentCursorAdapter extends SimpleCursorAdapter{

	public AssignmentCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		
		ViewBinder viewBinder = new ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean done = false;
				// Show the last-updated column's value as a date
				final int lastUpdatedIndex = cursor.getColumnIndex(AssignmentContentProvider.KEY_LASTUPDATED);
				// Returning false for other columns lets SimpleCursorAdapter bind them its default
				// way; the stored value is read as epoch milliseconds.
				if (columnIndex == lastUpdatedIndex) {
					DateFormat df = 
							android.text.format.DateFormat.getDateFormat(mContext);
					long time = cursor.getLong(lastUpdatedIndex);
					((TextView)view).setText(df.format(time));
					done = true;
				}else{
					done = false;
				}
				return done;
				
			}
		};
		setViewBinder(viewBinder);
	}
}
