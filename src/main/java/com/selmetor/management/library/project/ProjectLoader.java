/*
 * Loads Project records from ProjectContentProvider through BasicDataLoader, converting the cursor
 * to an array with ProjectCursorUtil and supplying an empty Project when needed.
 */
package com.selmetor.management.library.project;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.content.BasicDataLoader;

public class ProjectLoader extends BasicDataLoader<Project>{

	public ProjectLoader(Context context){
		super(context);
	}

	@Override
	protected Project getEmptyObject(){
		return new Project();
	}

	@Override
	protected Project[] extractDataObjects(final Cursor cursor){
		return ProjectCursorUtil.getInstance().extractArrayFromCursor(cursor);
	}

	@Override
	protected Uri getContentUri(){
		Uri baseUri = ProjectContentProvider.CONTENT_URI;
		long dataItemId = getDataItemId();
		// An id below 1 selects the whole table; for example, id 7 yields CONTENT_URI/7.
		if( dataItemId >= 1 ){
			baseUri = Uri.withAppendedPath(baseUri, String.valueOf(dataItemId));
		}
		return baseUri;
	}
}
