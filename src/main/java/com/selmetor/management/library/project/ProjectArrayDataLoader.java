/*
 * Loads every project row as a Project array for the UI. It gives the base loader the projects
 * content URI and a sort order, and turns the cursor into objects through the ProjectCursorUtil
 * singleton.
 */
package com.selmetor.management.library.project;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.content.BasicArrayDataLoader;

public class ProjectArrayDataLoader extends BasicArrayDataLoader<Project> {
	
    public ProjectArrayDataLoader(Context context) {
        super(context);
    }   

	@Override
	protected Uri getContentUri() {
		// Queries the collection URI, which ProjectContentProvider matches as code 1, the whole
		// table.
		return ProjectContentProvider.CONTENT_URI;
	}

	@Override
	protected Project[] extractDataArray(Cursor cursor) {
		ProjectCursorUtil util = ProjectCursorUtil.getInstance();
		// Conversion is delegated so that the column-to-field mapping lives only in
		// ProjectCursorUtil.getNext.
		return util.extractArrayFromCursor(cursor);
	}
    
    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        super.onStartLoading();
        // This is performed after calling loader.startLoading()
        forceLoad();
    }
    
	@Override
	public String getSortOrder()
	{
		// Produces "projects_lastUpdate DESC", so the most recently updated project comes first.
		return ProjectContentProvider.KEY_LASTUPDATE + " DESC";
	}
}
