/*
 * Declares the backup table, its columns and URIs for the base provider, which reads the matcher,
 * create statement, table name and default sort key through these overrides. Match code 1 is the
 * whole table and code 2 a single row addressed by numeric id.
 */
package com.selmetor.management.library.backups;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

public class BackupContentProvider extends BaseContentProvider {
	public static final String AUTHORITY = "com.selmetor.management.providers.backup";
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/"+"backup");
	public static final String DATABASE_TABLE = "backup";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_BACKUPID = "backup_serverId";
	public static final String KEY_OWNERTYPE = "backup_ownerType";
	public static final String KEY_OWNERID = "backup_ownerId";
	public static final String KEY_USERID = "backup_userId";
	public static final String KEY_NAME = "backup_name";
	public static final String KEY_STATUS = "backup_status";
	public static final String KEY_CREATEDON = "backup_createdOn";

	private static final String TYPE_CURSOR_ITEM
		= "vnd.android.cursor.item/vnd.paad.backup";
	private static final String TYPE_CURSOR_DIR
		= "vnd.android.cursor.dir/vnd.paad.backup";
	private static final String STR_URI_BACKUP
		= "content://"+AUTHORITY+"/"+DATABASE_TABLE;
	
	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "backup", 1);
		// "#" matches only a numeric segment, so backup/abc gets NO_MATCH and getType throws.
		uriMatcher.addURI(AUTHORITY, "backup/#", 2);
	}

	// SQL-specific implementation below
	/**
	 * Create the backup table
	 */
	static final String TABLE_CREATE = 
		"create table "+DATABASE_TABLE + " ("
		+ KEY_ID + " integer primary key autoincrement, "
		+ KEY_BACKUPID + " text not null, " 
		+ KEY_OWNERTYPE + " text, " 
		+ KEY_OWNERID + " text, " 
		+ KEY_USERID + " text, " 
		+ KEY_NAME + " text, " 
		+ KEY_STATUS + " text, " 
		+ KEY_CREATEDON + " long); ";
	
	@Override
	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	@Override
	public String getTableCreateStatement() {
		return TABLE_CREATE;
	}

	@Override
	public String getTableName() {
		return DATABASE_TABLE;
	}

	@Override
	public String getDefaultOrderKey() {
		// Rows sort by the created-on column, which is stored as a long.
		return KEY_CREATEDON;
	}

	@Override
	public String getType(Uri uri) {
		// These case codes must stay in step with the codes registered in the static block.
		switch (uriMatcher.match(uri)) {
		case 1: {
			return TYPE_CURSOR_DIR;
		}
		case 2: {
			return TYPE_CURSOR_ITEM;
		}
		// An unregistered URI throws IllegalArgumentException instead of returning a null type.
		default: { throw new IllegalArgumentException("Unsupported URI: "+uri.toString()); }
		}
	}

}
