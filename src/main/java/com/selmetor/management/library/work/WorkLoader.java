/*
 * Loads one Work by id through BasicDataLoader. It queries WorkContentProvider at its content URI
 * with the item id appended and turns the cursor rows into Work objects with WorkCursorUtil.
 */
package com.selmetor.management.library.work;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.content.BasicDataLoader;

public class WorkLoader extends BasicDataLoader<Work> {


    public WorkLoader(Context context) {
        super(context);        
        // A load starts here and again on each onStartLoading, so every start queries the provider
        // again.
        forceLoad();
    }

    @Override
    protected Work getEmptyObject() {
        return new Work();
    }
    
    @Override
    protected Work[] extractDataObjects(Cursor data) {
    	return WorkCursorUtil.getInstance().extractArrayFromCursor(data);
    }

    @Override
    protected Uri getContentUri() {
    	Uri CONTENT_URI = WorkContentProvider.CONTENT_URI;
    	// The id 42, for example, gives CONTENT_URI/42.
    	CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(getDataItemId()));
        return CONTENT_URI;
    }	
     
    @Override
	protected void onStartLoading() {
		super.onStartLoading();
		forceLoad();
	}
}
