/*
 * Bridges locally stored messages and the generic sync base class it extends. Local rows are
 * picked by their message_syncStatus value ('new', 'update' or 'delete') through
 * MessageContentProvider and turned into Message arrays by MessageCursorUtil. Messages handed back
 * are written into the same provider, matched on the message_severId column. Every server id put
 * into a where clause is quoted with DatabaseUtils.sqlEscapeString, and each query closes its
 * cursor once the rows are extracted.
 */
package com.selmetor.management.library.msg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.content.BaseCursorUtil;

/**
 * sync message content with cloud 
 * cloud content takes precedence
 * 
 */
public class SyncMessageAdapter extends NewResourceThreadedSyncAdapter<Message> {

	public SyncMessageAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public Class<Message[]> getResponseType() {
		return Message[].class;
	}
	
	@Override
	public void claimResources(Message[] newProjects,
			String authenticatedPersonId) {
	}

	@Override
	public Message[] getLocalDirtyResources() {
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		// Rows edited locally since the last sync carry the status 'update'.
		String where = "message_syncStatus='update'";
		Cursor cursor = resolver.query(MessageContentProvider.CONTENT_URI, null,
														where, null, null);
		// The cursor is closed only after extraction, because the Message objects are read out of
		// it first.
		Message[] dbProjects = (Message[])
				MessageCursorUtil.getInstance().extractArrayFromCursor(cursor);
		if (cursor != null) {
			cursor.close();
		}
		return dbProjects;	
	}

	@Override
	public Message[] getLocalNewResources() {
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		// Same query as getLocalDirtyResources, but for rows created locally and marked 'new'.
		String where = "message_syncStatus='new'";
		Cursor cursor = resolver.query(MessageContentProvider.CONTENT_URI, null,
														where, null, null);
		Message[] dbProjects = (Message[])
				MessageCursorUtil.getInstance().extractArrayFromCursor(cursor);
		if (cursor != null) {
			cursor.close();
		}
		return dbProjects;	
	}

	@Override
	public void updateOrInsertResource(Message project,
			ContentResolver resolver) {
		BaseCursorUtil<Message> helper = MessageCursorUtil.getInstance();
		String projectId = project.getMessageId();
		// A message without a server id can't be matched against stored rows, so it is skipped.
		if (TextUtils.isEmpty(projectId)) {
			return;
		}
		
		// cloud version of the message takes precedence
		String where = "message_severId=" + DatabaseUtils.sqlEscapeString(projectId);
		Cursor inDbProject = resolver.query(MessageContentProvider.CONTENT_URI,
				null, where, null, null);
		// With no stored row the message is inserted; otherwise every row with that server id is
		// overwritten with the cloud values.
		if (inDbProject.getCount() < 1) {
			helper.insertItem(resolver, project);
		} else {
			helper.updateItem(resolver, project, where);
		}
		if (inDbProject != null) {
			inDbProject.close();
		}
	}
	
	@Override
	public void updateResourceStatusInDb(Message project, String status,
			ContentResolver resolver) {
		// The status is set on the object first so the ContentValues built from it carry the new
		// status along with every other field.
		project.setSyncStatus(status);
		ContentValues cv = MessageCursorUtil.getInstance().getContentValues(
				project);
		String where = "message_severId="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(project.getMessageId()));
		resolver.update(MessageContentProvider.CONTENT_URI, cv, where, null);
	}

	@Override
	public String getResourceId(Message project) {
		return project.getMessageId();
	}

	@Override
	public String getResourcesUrl() {
		return "";
	}

	@Override
	public String[] getDeletedResourcesId() {
		Message[] dbProjects = this.getDeletedResources();
		// The ids come from the same 'delete'-marked rows that getDeletedResources returns.
		return getArrayOfIDs(dbProjects);
	}
	
	@Override
	public Message[] getDeletedResources() {
		Cursor cursor = getCursorResourceMarkedForDeletion(
				MessageContentProvider.CONTENT_URI, 
				"message_syncStatus='delete'");
		Message[] dbProjects = (Message[])
				MessageCursorUtil.getInstance().extractArrayFromCursor(cursor);
		if (cursor != null) {
			cursor.close();
		}
		return dbProjects;
	}

	@Override
	public String getRemoteSyncResourcesUrl(String mostRecentSyncStampServer) {
		return "";
	}

	@Override
	public void removeResource(String id, ContentResolver contentResolver) {
		ContentResolver resolver = this.getContext().getContentResolver();
		// String.valueOf turns a null id into the text "null" before it is escaped.
		resolver.delete(MessageContentProvider.CONTENT_URI,
				"message_severId=" + DatabaseUtils.sqlEscapeString(String.valueOf(id)), null);
		
	}

}
