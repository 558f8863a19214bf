package com.selmetor.management.library.work;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

/**
 * Content provider for the local work table; WorkCursorUtil reads and writes its columns.
 */
public class WorkContentProvider extends BaseContentProvider {

    // The authority is the symbolic name for the provider class
    public static final String AUTHORITY =
         "com.selmetor.management.providers.work";

    // UriMatcher used to match against incoming requests
    static final UriMatcher uriMatcher;
    static{
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      // Code 1 is the whole table and code 2 a single row by numeric id, as the base provider
      // expects.
      uriMatcher.addURI(AUTHORITY, "work", 1);
      // # matches only a numeric path segment, so work/abc matches neither code.
      uriMatcher.addURI(AUTHORITY, "work/#", 2);
    }

    /**
     * Same name as the autoincrement key in TABLE_CREATE, and the "_id" extra WorkActivity sends
     * to the editor.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_SERVERID = "work_serverId";
    public static final String KEY_FLOWID = "work_flowid";
    public static final String KEY_DESCRIPTION = "work_description";
    public static final String KEY_PROJECTID = "work_projectId";
    public static final String KEY_NAME = "work_name";
    /**
     * The three date columns hold the epoch milliseconds WorkActivity takes from getTime().
     */
    public static final String KEY_DUEON = "work_dueon";
    public static final String KEY_CREATEDON = "work_createdon";
    public static final String KEY_CREATEDBY = "work_createdBy";
    public static final String KEY_LASTUPDATE = "work_lastUpdate";
    public static final String KEY_STATUS = "work_status";
    public static final String KEY_FLOWTYPE = "work_flowtype";

    /**
     * The item type answers code 2 (one row) and the dir type code 1 (the whole table) in getType.
     */
    private static final String TYPE_CURSOR_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE +
    		"/vnd.paad.work";
    private static final String TYPE_CURSOR_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE +
    		"/vnd.paad.work";

    /**
     * Its "work" path is the one registered as code 1.
     */
    private static final String STR_URI_WORK = "content://" + AUTHORITY + "/work";
    public static final Uri CONTENT_URI = Uri.parse(STR_URI_WORK);

    /**
     * Must match the name in TABLE_CREATE, which is written out literally as "work".
     */
    public static final String DATABASE_TABLE = "work";

    /**
     * Dates are stored as long values. No column is declared not null: templates and notebooks
     * insert rows with several fields left empty.
     */
    static final String TABLE_CREATE =
    "create table work (_id integer primary key autoincrement, "
    + KEY_SERVERID + " text, "
    + KEY_FLOWID + " text, "
    + KEY_DESCRIPTION + " text, "
    + KEY_PROJECTID + " text, "
    + KEY_NAME + " text, "
    + KEY_DUEON + " long, "
    + KEY_CREATEDON + " long, "
    + KEY_CREATEDBY + " text, "
    + KEY_LASTUPDATE + " long, "
    + KEY_STATUS + " text, "
    + KEY_FLOWTYPE + " text"
    + ");";

	@Override
	public String getType(Uri uri)
	{
	      switch (uriMatcher.match(uri)){
	      case 1:
	         return TYPE_CURSOR_DIR;
	      case 2:
	         return TYPE_CURSOR_ITEM;
	      default:
	         // Any URI the matcher does not know, including another authority, throws instead of
	         // returning a type.
	         throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
	      }
	}

	@Override
	public UriMatcher getUriMatcher()
	{
		return uriMatcher;
	}

	@Override
	public String getTableCreateStatement()
	{
		return TABLE_CREATE;
	}

	@Override
	public String getTableName()
	{
		return DATABASE_TABLE;
	}

	@Override
	public String getDefaultOrderKey()
	{
		return KEY_LASTUPDATE;
	}
}
