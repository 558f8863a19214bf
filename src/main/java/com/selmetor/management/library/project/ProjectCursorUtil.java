/*
 * Converts between Project objects and provider data in both directions: a cursor row to a
 * Project, a Project to ContentValues, and a Bundle to a Project. It is a single lazily created
 * instance shared by all callers. touchObject and its background variant stamp a stored project as
 * changed and set its status, leaving projects that are marked for deletion with their status
 * unchanged.
 */
package com.selmetor.management.library.project;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.util.Date;

public class ProjectCursorUtil extends BaseCursorUtil<Project> {
	
	private static ProjectCursorUtil util;
	
	private ProjectCursorUtil() {
		
	}
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static ProjectCursorUtil getInstance() {
		if (util == null) {
			util = new ProjectCursorUtil();
		}
		
		return util;
	}

	
	/**
	 * Reads the cursor's current row without moving the cursor. Iterating over rows is left to the
	 * caller.
	 */
	public Project getNext(Cursor cursor) {
		Project returnObj = new Project();
		
		returnObj.setId(getLong(cursor,ProjectContentProvider.KEY_ID));
		returnObj.setName(this.getString(cursor, ProjectContentProvider.KEY_NAME));
		returnObj.setDescription(getString(cursor, ProjectContentProvider.KEY_DESCRIPTION));
		returnObj.setOwnerId(getString(cursor, ProjectContentProvider.KEY_OWNER));
		returnObj.setStatus(getString(cursor, ProjectContentProvider.KEY_STATUS));
		returnObj.setCoverImageFilePath(getString(cursor, ProjectContentProvider.KEY_COVERFILE));
		returnObj.setProjectId(getString(cursor, ProjectContentProvider.KEY_SERVERID));
		returnObj.setCreatedOn(getDate(cursor, ProjectContentProvider.KEY_DATECREATED));
		returnObj.setEndDate(getDate(cursor, ProjectContentProvider.KEY_DATEEND));
		returnObj.setStartDate(getDate(cursor, ProjectContentProvider.KEY_DATESTART));
		returnObj.setLastUpdate(getDate(cursor, ProjectContentProvider.KEY_LASTUPDATE));
		
		return returnObj;
	}

	/**
	 * _id is not put into the values, so inserts take an autoincrement id and updates leave the id
	 * unchanged.
	 */
	public ContentValues getContentValues(Project project) {
		
		ContentValues cv = new ContentValues();
		cv.put(ProjectContentProvider.KEY_NAME, project.getName());
		cv.put(ProjectContentProvider.KEY_DESCRIPTION, project.getDescription());
		this.setContentValueDate(cv, ProjectContentProvider.KEY_DATECREATED, project.getCreatedOn());
		this.setContentValueDate(cv, ProjectContentProvider.KEY_DATESTART, project.getStartDate());
		this.setContentValueDate(cv, ProjectContentProvider.KEY_DATEEND, project.getEndDate());
		this.setContentValueDate(cv, ProjectContentProvider.KEY_LASTUPDATE, project.getLastUpdate());
		cv.put(ProjectContentProvider.KEY_COVERFILE, project.getCoverImageFilePath());
		cv.put(ProjectContentProvider.KEY_OWNER, project.getOwnerId());
		cv.put(ProjectContentProvider.KEY_STATUS, project.getStatus());
		cv.put(ProjectContentProvider.KEY_SERVERID, project.getProjectId());
		
		return cv;
	}

	/**
	 * Fills and returns the given object instead of allocating one. A missing long key reads as 0.
	 * The created date is built straight from that long, so a missing key gives epoch zero, while
	 * the other dates go through getDateFromBundle.
	 */
	public Project extractFromBundle(Bundle b, Project reuseObj) {
		
		long _id = b.getLong(ProjectContentProvider.KEY_ID);
		reuseObj.setId(_id);
		
		reuseObj.setProjectId(b.getString(ProjectContentProvider.KEY_SERVERID));
		reuseObj.setName(b.getString(ProjectContentProvider.KEY_NAME));
		reuseObj.setDescription(b.getString(ProjectContentProvider.KEY_DESCRIPTION));
		reuseObj.setOwnerId(b.getString(ProjectContentProvider.KEY_OWNER));
		reuseObj.setStatus(b.getString(ProjectContentProvider.KEY_STATUS));
		reuseObj.setCoverImageFilePath(b.getString(ProjectContentProvider.KEY_COVERFILE));
		reuseObj.setCreatedOn(new Date(b.getLong(ProjectContentProvider.KEY_DATECREATED)));
		reuseObj.setEndDate(this.getDateFromBundle(b, ProjectContentProvider.KEY_DATEEND));
		reuseObj.setStartDate(this.getDateFromBundle(b, ProjectContentProvider.KEY_DATESTART));
		reuseObj.setLastUpdate(this.getDateFromBundle(b, ProjectContentProvider.KEY_LASTUPDATE));
		
		return reuseObj;
	}

	@Override
	public Project[] getArrayOfCount(int count) {
		return new Project[count];
	}
	
	@Override
	public Uri getDefaultContentUri() {
		return ProjectContentProvider.CONTENT_URI;
	}
	
	
	/**
	 * Runs touchObject on an AsyncTask so the caller's thread does not wait on the provider. The
	 * integer argument 0 is not read.
	 */
	public void touchObjectinBackground( final ContentResolver cr, final String id ){
		
		AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>(){
			
			@Override
			protected Void doInBackground(Integer... params){
				touchObject(cr, id);
				return null;
			}
		};
		task.execute(0);
		
	}
	
	/**
	 * Finds the first project with this server id and sets its last update to now. It keeps a
	 * deletion status as it is, keeps "new" as "new", and sets any other status, including null,
	 * to "update". The project is then written back with the same where clause. For example,
	 * status "new" stays "new", but null becomes "update". If no row matches, nothing is written.
	 */
	public void touchObject(final ContentResolver cr, final String id ){ 
		
		final String status;
		Project project;
		String whereString = BaseCursorUtil.getWhereEqualToString(ProjectContentProvider.KEY_SERVERID, id);
		Project[] projects = this.getItems(cr, whereString);
		
		if (projects.length >= 1) {
			
			project = projects[0];
			project.setLastUpdate(new Date());
				
			status = project.getStatus();	
			// A null status is treated as a state that is not a deletion.
			if ( "marked_for_deletion".equals( status ) ||
					"delete".equals( status ) || 
					"just_delete".equals( status ) ) {
				// do nothing, just leave it.
			}
			else {
				
				// if an object is new and has a local id only
				if ( "new".equals(status)) {
					project.setStatus( "new" );
				}			
				// in any other case, just set update mode
				else {
					project.setStatus( "update" );
				}			
			} // else
			
			this.updateItem(cr, project, whereString);
		}
	}

}
