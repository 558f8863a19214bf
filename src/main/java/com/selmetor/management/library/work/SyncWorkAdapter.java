/*
 * Adapts local work rows to the generic new-resource sync adapter: it supplies the new, updated
 * and deleted work to send, writes returned work back into the content provider, and handles
 * removals through WorkDeleteItemService. Local rows are selected by their work_status value,
 * while rows coming back from sync are matched on work_serverId. Both resource URLs are returned
 * empty here.
 */
package com.selmetor.management.library.work;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.WorkDeleteItemService;
import com.selmetor.management.library.content.BaseCursorUtil;

public class SyncWorkAdapter extends NewResourceThreadedSyncAdapter<Work>
{
	/**
	 * Status value that selects locally edited work for upload.
	 */
	private static final String WHERE_STATUS_UPDATE = "work_status='update'";


	public SyncWorkAdapter(Context context, boolean autoInitialize)
	{
		super( context, autoInitialize );
	}

	@Override
	public Class<Work[]> getResponseType()
	{
		return Work[].class;
	}

	@Override
	public void claimResources(Work[] newResources, String personId)
	{
		ContentResolver resolver = getContext().getContentResolver();
		WorkCursorUtil instance = WorkCursorUtil.getInstance();
		for (Work newResource : newResources)
		{
			String createdBy = newResource.getCreatedById();
			// Rows with no creator or the placeholder creator you get the given person id and are
			// rewritten by their local _id; other rows are left untouched.
			if ((createdBy == null) || createdBy.equals( "you" ))
			{
				newResource.setCreatedById( personId );
				String whereEqalsIdString = BaseCursorUtil.getWhereEqualToNum( "_id", newResource.getId() );
				instance.updateItem( resolver, newResource, whereEqalsIdString );
			}
		}
	}

	@Override
	public Work[] getLocalDirtyResources()
	{
		return getLocalWork( WHERE_STATUS_UPDATE );
	}

	@Override
	public Work[] getLocalNewResources()
	{
		return getLocalWork( "work_status='new'" );
	}

	/**
	 * The cursor is closed after the array is extracted; a null cursor is passed to
	 * extractArrayFromCursor as is.
	 */
	private Work[] getLocalWork( String where )
	{
		ContentResolver cr = getContext().getContentResolver();
		Cursor cursor = cr.query( WorkContentProvider.CONTENT_URI, null, where, null, null );
		Work[] work = WorkCursorUtil.getInstance().extractArrayFromCursor( cursor );
		if (cursor != null) cursor.close();
		return work;
	}

	@Override
	public void updateOrInsertResource(Work resource, ContentResolver contentResolver)
	{
		ContentValues contentValues = WorkCursorUtil.getInstance().getContentValues( resource );

		String serverId = resource.getWorkId();
		// Records without a server id are skipped, neither inserted nor updated.
		if(!TextUtils.isEmpty( serverId ))
		{
			String where = "work_serverId=" + DatabaseUtils.sqlEscapeString( serverId );

			Cursor dirtyWorkRecord = contentResolver.query( WorkContentProvider.CONTENT_URI, null, where, null, null );
			// Upsert by server id: no matching row inserts one, otherwise every matching row is
			// updated with the same values.
			if (dirtyWorkRecord.getCount() < 1)
			{
				contentResolver.insert( WorkContentProvider.CONTENT_URI, contentValues );
			} else
			{
				contentResolver.update( WorkContentProvider.CONTENT_URI, contentValues, where, null );
			}
			if (dirtyWorkRecord != null) dirtyWorkRecord.close();
		}
	}

	@Override
	public void updateResourceStatusInDb(Work resource, String status, ContentResolver contentResolver)

	{

		String where = "work_serverId=" +
				DatabaseUtils.sqlEscapeString( resource.getWorkId() );
		WorkCursorUtil instance = WorkCursorUtil.getInstance();
		// A row already marked for deletion keeps that status instead of the one passed in, so a
		// sync result cannot bring it back.
		boolean markedToBeDeleted = isMarkedToBeDeleted( contentResolver, instance, where);
		resource.setStatus(!markedToBeDeleted ? status : "marked_for_deletion");

		ContentValues contentValues = instance.getContentValues( resource );

		contentResolver.update( WorkContentProvider.CONTENT_URI, contentValues, where, null );
	}


	private boolean isMarkedToBeDeleted(ContentResolver contentResolver, WorkCursorUtil instance, String where) {

		Work[] markedForDeletion = instance.getItems(contentResolver, where);
		// Only the first matching row's status is checked; no match counts as not marked.
		return  (markedForDeletion.length > 0) &&
				(markedForDeletion[0].getStatus().equals("marked_for_deletion"));

	}


	@Override
	public String getResourceId(Work resource)
	{
		return resource.getWorkId();
	}

	@Override
	public String getResourcesUrl()
	{
		return "";
	}

	@Override
	public String getRemoteSyncResourcesUrl(String sinceWhen)
	{
		return "";
	}

	@Override
	public String[] getDeletedResourcesId()
	{
		// The ids come from the same rows getDeletedResources returns, those with work_status
		// delete.
		Work[] deletedResources =  getDeletedResources();
		return getArrayOfIDs(deletedResources);
	}

	@Override
	public Work[] getDeletedResources()
	{
		String where =  BaseCursorUtil.getWhereEqualToString(
				"work_status", "delete" );

		// The cursor comes from the inherited helper and is closed here once the items are
		// extracted.
		Cursor cursorResourceMarkedForDeletion =
				getCursorResourceMarkedForDeletion(WorkContentProvider.CONTENT_URI,where);

		Work[] deletedWorkItems =
				WorkCursorUtil
						.getInstance()
						.extractArrayFromCursor(cursorResourceMarkedForDeletion);

		if(cursorResourceMarkedForDeletion != null) cursorResourceMarkedForDeletion.close();
		return deletedWorkItems;
	}

	@Override
	public void removeResource(String id, ContentResolver contentResolver)
	{
		WorkCursorUtil workCursorUtil = WorkCursorUtil.getInstance();

		String where = BaseCursorUtil.getWhereEqualToString(
				"work_serverId", id);
		Work[] works = workCursorUtil.getItems( contentResolver, where );
		// An id with no local row is ignored; otherwise all matching rows get their delete status
		// set through WorkDeleteItemService.
		if(works.length != 0)
		{
			WorkDeleteItemService.setDeleteStatus( workCursorUtil, works, contentResolver, true );
		}
	}
}
