/*
 * Defines the participant table, its column names, and the URI matcher and MIME types that
 * BaseContentProvider uses to serve it. Queries run against the participant table left-joined to
 * the profile table on person id, so each row also carries profile columns. onUpgrade migrates the
 * schema from version 1 to 2 by adding a rights column and granting full rights to project owners.
 */
package com.selmetor.management.library.participant;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

import java.text.MessageFormat;

public class ParticipantContentProvider  extends BaseContentProvider {

	public static final String AUTHORITY = "com.selmetor.management.providers.participant";

	public static final String DATABASE_TABLE = "participant";

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + DATABASE_TABLE);

	// UriMatcher stuff
	private static final int ALL_ITEMS_KEY = 1;
	/**
	 * Matches the table path followed by a numeric row id, using the "#" wildcard.
	 */
	private static final int SINGLE_ITEM_KEY = 2;
	
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.participant";
	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.participant";
	
	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, ALL_ITEMS_KEY);
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", SINGLE_ITEM_KEY);
	}

	// Column Names
	public static final String KEY_ID = "_id";

	public static final String KEY_DATEJOINED = "participant_joinedOn";
	public static final String KEY_SERVERID = "participant_serverId";
	public static final String KEY_SYNCSTATUS = "participant_syncStatus";
	public static final String KEY_STATUS = "participant_status";
	public static final String KEY_RIGHTS = "participant_rights";
	
	public static final String KEY_PROJECTID = "participant_projectId";
	public static final String KEY_PERSONID = "participant_personId";

	/**
	 * The join date is stored as a long holding epoch milliseconds; every other field is text.
	 */
	static final String TABLE_CREATE = "create table " + DATABASE_TABLE
			+ " (" + KEY_ID + " integer primary key autoincrement, " + KEY_DATEJOINED
			+ " long, " + KEY_SERVERID + " text, "
			+ KEY_SYNCSTATUS + " text, "
			+ KEY_STATUS + " text, "
			+ KEY_RIGHTS + " text, "
			+ KEY_PROJECTID + " text, "
			+ KEY_PERSONID + " text);";
	
	/**
	 * Builds "participant participant LEFT OUTER JOIN profile profile ON
	 * (participant.participant_personId = profile.profile_serverId)", aliasing each table to its
	 * own name. The outer join keeps participants with no profile row and leaves their profile
	 * columns null.
	 */
	private final static String JOIN_TABLES = MessageFormat.format(
			"{0} {0} LEFT OUTER JOIN {1} {1} ON ({0}.{2} = {1}.{3})", 
			DATABASE_TABLE, 
			"profile", 
			KEY_PERSONID, 
			"profile_serverId"
			);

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
		// Qualified with the table name so the column stays unambiguous in the joined query.
		return getTableName() + "." + KEY_DATEJOINED;
	}

	@Override
	public String getType(Uri uri) {
		String toReturn;
		// Any URI not registered in the matcher throws instead of returning a type.
		switch(uriMatcher.match(uri)){
			case ALL_ITEMS_KEY: 
			{
				toReturn = TYPE_CURSOR_DIR;
				break;
			}
			
			case SINGLE_ITEM_KEY: 
			{
				toReturn = TYPE_CURSOR_ITEM;
				break;
			}
			
			default: 
				throw new IllegalArgumentException("Unsupported URI: "+uri.toString());
		}
		return toReturn;

	}

	@Override
	public String getTables() {
		return JOIN_TABLES;
	}

	/**
	 * Acts only on the exact step from version 1 to 2; any other version pair leaves the table
	 * untouched. Existing rows get rights 'user' from the column default.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if (oldVersion == 1 && newVersion == 2) {
			final String ADD_COLUMN = "ALTER TABLE " + DATABASE_TABLE +  " ADD COLUMN " + KEY_RIGHTS +  " text DEFAULT 'user'";
			db.execSQL(ADD_COLUMN);
			
			// participants that are the owner of their project get full rights
			final String SELECT_OWNER = MessageFormat.format("select {0} from {1} pt LEFT OUTER JOIN {2} p " +
					"on p.{3}=pt.{4} " +
					"where p.{5} =pt.{6}", 
					
					KEY_SERVERID, DATABASE_TABLE, "projects", 
					"projects_serverId", KEY_PROJECTID, "projects_owner", KEY_PERSONID);
			// Yields the server id of every participant whose person id equals its project's
			// owner.
			Cursor rawQuery = db.rawQuery(SELECT_OWNER, null);
			if (rawQuery != null) {
				final String TEMPLATE = "UPDATE {0} SET {1} = ? WHERE {2}=?";
				boolean moveToFirst = rawQuery.moveToFirst();
				// When no owners are found, the cursor is closed and the migration ends with only
				// the column added.
				if (!moveToFirst) {
					rawQuery.close();
					return;
				}
				do {
					String serverId = rawQuery.getString(0);
					
					String update = MessageFormat.format(TEMPLATE, 
							DATABASE_TABLE, 
							KEY_RIGHTS, 
							KEY_SERVERID
							);
					// Values are bound as arguments, so the server id needs no escaping here.
					db.execSQL(update, new Object[] { "full", serverId });
					
				} while (rawQuery.moveToNext());
				rawQuery.close();
			}
		}
	}
}
