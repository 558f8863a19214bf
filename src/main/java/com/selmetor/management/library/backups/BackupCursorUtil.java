/*
 * Maps Backup objects to and from rows of the backup table for BaseCursorUtil's generic query and
 * update helpers. getNext reads the row at the cursor's current position, and getContentValues
 * builds values for an insert or update. One shared instance is created lazily.
 */
package com.selmetor.management.library.backups;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.management.library.content.BaseCursorUtil;

public class BackupCursorUtil extends BaseCursorUtil<Backup> {
	private static BackupCursorUtil instance = null;
	
	public static BackupCursorUtil getInstance() {
		if (instance==null)
			instance = new BackupCursorUtil();
		return instance;
	}

	@Override
	public Backup[] getArrayOfCount(int count) {
		return new Backup[count];
	}

	@Override
	public Backup getNext(Cursor cursor) {
		Backup acct = new Backup();
		// _id is read here but never written by getContentValues, so updates leave the row id
		// alone and inserts let SQLite assign it.
		acct.setId(getLong(cursor, BackupContentProvider.KEY_ID));
		// The created-on long is converted by the base getDate here and by setContentValueDate on
		// the way back.
		acct.setBackupDate(getDate(cursor, BackupContentProvider.KEY_CREATEDON));
		acct.setOwnerId(getString(cursor, BackupContentProvider.KEY_OWNERID));
		acct.setOwnerType(getString(cursor, BackupContentProvider.KEY_OWNERTYPE));
		acct.setBackupId(getString(cursor, BackupContentProvider.KEY_BACKUPID));
		acct.setUserId(getString(cursor, BackupContentProvider.KEY_USERID));
		acct.setName(getString(cursor, BackupContentProvider.KEY_NAME));
		// syncStatus is stored in backup_status; BackupDeleteItemService checks it for "new" and
		// "just_delete" and writes "delete".
		acct.setSyncStatus(getString(cursor, BackupContentProvider.KEY_STATUS));
		return acct;
	}

	@Override
	public Uri getDefaultContentUri() {
		return BackupContentProvider.CONTENT_URI;
	}

	@Override
	public Backup extractFromBundle(Bundle bundle, Backup item) {
		return null;
	}

	@Override
	public ContentValues getContentValues(Backup object) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(BackupContentProvider.KEY_BACKUPID, object.getBackupId());
		initialValues.put(BackupContentProvider.KEY_USERID, object.getUserId());
		initialValues.put(BackupContentProvider.KEY_OWNERTYPE, object.getOwnerType());
		initialValues.put(BackupContentProvider.KEY_OWNERID, object.getOwnerId());
		initialValues.put(BackupContentProvider.KEY_NAME, object.getName());
		initialValues.put(BackupContentProvider.KEY_STATUS, object.getSyncStatus());
		setContentValueDate(initialValues, BackupContentProvider.KEY_CREATEDON, object.getBackupDate());
		return initialValues;
	}

}
