package com.selmetor.engine.framework.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;

import com.selmetor.management.library.content.BaseContentProvider;

/**
 * Content provider for the flow instance table, which records sync status and ids for each flow
 * instance.
 */
public class FlowInstanceNodeProvider extends BaseContentProvider {

	// The index (key) column name for use in where clauses.
	public static final String KEY_ID = BaseColumns._ID; //For CursorAdater, identifier column must be named this.

	// The name of each column in the database.
	public static final String TREEFLOW_ID = "treeflow_id";
	/**
	 * The Java name differs from the column name, which is "case_id".
	 */
	public static final String INSTANCE_ID = "case_id";
	public static final String QUEX_ID = "quex_id";
	public static final String ASSIGNMENT_ID = "assignment_id";
	public static final String SYNC_STATUS = "sync_status";


	/**
	 * URI stands for Uniform Resource Identifier, and is a generic way
	 * of describing a resource in the content provider. 
	 */
	public static final String AUTHORITY = "com.selmetor.engine.framework.android.provider1" + "";
	
	public static final String FLOWINSTANCE_TABLE = "flowinstance";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + FLOWINSTANCE_TABLE);

	// Create the constants used to differentiate between the different URI
	// requests.
	private static final int FLOWINSTANCE = 1;
	private static final int FLOWINSTANCE_ID = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, FLOWINSTANCE_TABLE, FLOWINSTANCE);
		// "/#" matches only a numeric row id, for example flowinstance/7.
		uriMatcher.addURI(AUTHORITY, FLOWINSTANCE_TABLE + "/#", FLOWINSTANCE_ID);
	}

	// Return the MIME type corresponding to a content URI
	@Override
	public String getType(Uri uri) {
		String type = "";
		
		switch (uriMatcher.match(uri)) {
			case FLOWINSTANCE:
				type = TYPE_CURSOR_DIR;
				break;
			case FLOWINSTANCE_ID:
				type = TYPE_CURSOR_ITEM;
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return type;
	}
		
	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.flowinstance";
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.flowinstance";
	
	/**
	 * Overrides the base insert to always write to the flowinstance table, whatever path the URI
	 * has.
	 */
	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues)
	{
		// If record is added successfully
	   long rowID = db.insert(	FLOWINSTANCE_TABLE, null, _initialValues);

		// SQLiteDatabase.insert returns -1 on failure, and autoincrement ids start at 1, so a
		// positive value means a row was written.
		if (0 < rowID) 
		{
			// return a URI to the newly added row
			_uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			// Observers of the new row's URI, such as flowinstance/5, are notified of the change.
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		
		throw new SQLException("Failed to insert row into " + _uri);
	}
		

	@Override
	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	private static final String DB_CREATE_LASTNODE = "create table "
			+ FLOWINSTANCE_TABLE + " ( "
			+ KEY_ID + " integer primary key autoincrement, "
			+ TREEFLOW_ID + " TEXT NOT NULL, "
			+ ASSIGNMENT_ID + " TEXT NOT NULL, "
			+ INSTANCE_ID + " TEXT NOT NULL, "
			+ SYNC_STATUS + " TEXT NOT NULL, "
			+ QUEX_ID + " TEXT NOT NULL); " ;

	@Override
	public String getTableCreateStatement() {
		return DB_CREATE_LASTNODE;
	}

	@Override
	public String getTableName() {
		return FLOWINSTANCE_TABLE;
	}

	@Override
	public String getDefaultOrderKey() {
		// Rows are ordered by the "case_id" column unless the caller gives its own order.
		return INSTANCE_ID;
	}

	

}
