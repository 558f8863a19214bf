package com.selmetor.engine.framework.android.provider;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.selmetor.management.library.content.BaseContentProvider;

/**
 * Content provider for per-instance flow context values; table schema, URIs and MIME types are
 * defined here and the rest comes from BaseContentProvider.
 */
public class FlowContextProvider extends BaseContentProvider {

	// The index (key) column name for use in where clauses.
	public static final String KEY_ID = BaseColumns._ID; //For CursorAdater, identifier column must be named this.

	// The name of each column in the database.
	public static final String KEY_FLOW_ID = "flow_id";
	public static final String KEY_CASE_ID = "case_id";
	public static final String KEY_CONTEXT_ID = "context_id";
	public static final String KEY_VALUE = "value";


	/**
	 * URI stands for Uniform Resource Identifier, and is a generic way
	 * of describing a resource in the content provider. 
	 */
	public static final String AUTHORITY = "com.selmetor.engine.framework.android.provider2" + "";
	
	public static final String FLOWCONTEXT_TABLE = "flowcontextdata";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + FLOWCONTEXT_TABLE);

	// Create the constants used to differentiate between the different URI
	// requests.
	private static final int FLOWCONTEXT = 1;
	private static final int FLOWCONTEXT_ID = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, FLOWCONTEXT_TABLE, FLOWCONTEXT);
		uriMatcher.addURI(AUTHORITY, FLOWCONTEXT_TABLE + "/#", FLOWCONTEXT_ID);
	}

	// Return the MIME type corresponding to a content URI
	@Override
	public String getType(Uri uri) {
		// The empty default is never returned, because every unmatched URI throws.
		String type = "";
		
		switch (uriMatcher.match(uri)) {
			case FLOWCONTEXT:
				type = TYPE_CURSOR_DIR;
				break;
			case FLOWCONTEXT_ID:
				type = TYPE_CURSOR_ITEM;
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return type;
	}
		
	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.flowcontextdata";
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.flowcontextdata";
	

	@Override
	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	/**
	 * Columns have no NOT NULL constraint, so rows with missing ids or values are accepted.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ FLOWCONTEXT_TABLE + " ("
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_FLOW_ID + " TEXT, "
			+ KEY_CASE_ID + " TEXT, "
			+ KEY_CONTEXT_ID + " TEXT, "
			+ KEY_VALUE + " TEXT)"; 
	
	@Override
	public String getTableCreateStatement() {
		return DATABASE_CREATE;
	}

	@Override
	public String getTableName() {
		return FLOWCONTEXT_TABLE;
	}

	@Override
	public String getDefaultOrderKey() {
		// Rows are ordered by context id unless the caller gives its own order.
		return KEY_CONTEXT_ID;
	}
	

}
