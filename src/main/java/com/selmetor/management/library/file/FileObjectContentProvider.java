/*
 * Defines the "fileobject" SQLite table and the content URIs used to reach it, and hands the base
 * provider the table name, create statement, URI matcher and default sort column. Three URI forms
 * are recognised: the whole table, a row by numeric _id, and a row by server file id under "sId/".
 * Change notifications carrying values are redirected to that row's "sId" URI.
 */
package com.selmetor.management.library.file;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

public class FileObjectContentProvider extends BaseContentProvider {

	private static final String DATABASE_TABLE = "fileobject";
	
    public static final String AUTHORITY = "com.selmetor.management.providers.fileobject";

	public static final String KEY_ID = "_id";
    public static final String KEY_FILEID = "fileid";
    public static final String KEY_NAME = "name";
    public static final String KEY_OWNERID = "ownerid";
    public static final String KEY_OWNERTYPE = "ownertype";
    public static final String KEY_FILE_PATH = "filepath";
    public static final String KEY_SYNCSTATUS = "syncstatus";
    public static final String KEY_LASTUPDATE = "last_updated";
    
	/**
	 * Only fileid is required besides the autoincrement key; the "long" type name gives
	 * last_updated numeric affinity in SQLite.
	 */
	static final String TABLE_CREATE = "create table " + DATABASE_TABLE + " (" 
					+ KEY_ID + " integer primary key autoincrement, "
		            + KEY_FILEID + " text not null, "
		            + KEY_NAME + " text, "
		            + KEY_OWNERID + " text, "
		            + KEY_OWNERTYPE + " text, "
		            + KEY_FILE_PATH + " text, "
		            + KEY_LASTUPDATE + " long,"
		            + KEY_SYNCSTATUS + " text); ";

    private static final String STR_URI_FILEOBJECT =
        "content://" + AUTHORITY + "/" + DATABASE_TABLE;
    
    public static final Uri CONTENT_URI = Uri.parse(STR_URI_FILEOBJECT);

    /**
     * Match code for rows addressed by their server file id rather than their local _id.
     */
    private static final int SINGLE_ROW_SERVER = 3;

    private static final String TYPE_CURSOR_ITEM =
        "vnd.android.cursor.item/vnd.paad.fileobject";
    private static final String TYPE_CURSOR_DIR =
        "vnd.android.cursor.dir/vnd.paad.fileobject";

    static final UriMatcher uriMatcher;
    static{
        // Unknown URIs match NO_MATCH (-1), which getType rejects with an
        // IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 is the whole table, code 2 a numeric _id such as fileobject/7, code 3 any text id
        // such as fileobject/sId/abc.
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, 1);
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", 2);
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/sId/*", SINGLE_ROW_SERVER);
    }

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
		return KEY_NAME;
	}

	@Override
	public String getType(Uri uri) {
		String retVal = null;
        // Both single-row forms report the item MIME type, and only the table URI reports the dir
        // type.
        switch (uriMatcher.match(uri)){
            case 1: retVal = TYPE_CURSOR_DIR;break;
            case 2: retVal = TYPE_CURSOR_ITEM;break;
            case SINGLE_ROW_SERVER: retVal = TYPE_CURSOR_ITEM;break;
            default: throw new IllegalArgumentException("Unsupported URI: "+uri.toString());
        }
        return retVal;
	}
	
	@Override
	protected void notify(Uri uri, int affected_rows, ContentValues values){
		if( values==null ){
			super.notify(uri, affected_rows, values);
		}else{
			String uuid = values.getAsString(KEY_FILEID);
			uri = getAppendedUri(uri, uuid);
			super.notify(uri, affected_rows, values);
		}
	}
	
	public static Uri getAppendedUri(Uri uri, String id){
		return Uri.withAppendedPath(uri, "/sId/"+id);
	}

}
