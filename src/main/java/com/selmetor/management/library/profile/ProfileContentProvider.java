/*
 * Content provider for the profile table. It hands the base provider its URI matcher, create
 * statement, table name and default sort column through overrides, and answers MIME types itself.
 * A URI ending in "/profile" matches code 1, which maps to the directory type; "/profile/<number>"
 * matches code 2, which maps to the single-item type.
 */
package com.selmetor.management.library.profile;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

public class ProfileContentProvider extends BaseContentProvider {

    public static final String AUTHORITY = "com.selmetor.management.providers.profile";
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "profile", 1);
        // "#" matches only a numeric segment, so "profile/42" gives code 2 and "profile/abc"
        // matches nothing.
        uriMatcher.addURI(AUTHORITY, "profile/#", 2);
    }
    private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.profile";
    private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.profile";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profile");

    /**
     * "_id" is the row-id column name that Android cursor adapters require.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "profile_name";
    public static final String KEY_PHOTOPATH = "profile_photopath";
    public static final String KEY_ABOUT = "profile_about";
    public static final String KEY_TITLE = "profile_title";
    public static final String KEY_LOCATION = "profile_location";
    public static final String KEY_PERSONID = "profile_serverId";
    public static final String KEY_SYNCSTATUS = "profile_syncStatus";
    public static final String KEY_LASTUPDATE = "profile_last_updated";

    public static final String DATABASE_TABLE = "profile";
    /**
     * Only the name column is declared not null; _id is assigned automatically on insert.
     */
    static final String TABLE_CREATE =
            "create table "
                    + DATABASE_TABLE
                    + " ("+ KEY_ID +" integer primary key autoincrement, "
                    + KEY_NAME +" text not null, "
                    + KEY_ABOUT +" text, "
                    + KEY_LOCATION +" text, "
                    + KEY_TITLE +" text, "
                    + KEY_SYNCSTATUS +" text, "
                    + KEY_PERSONID +" text, "
                    + KEY_LASTUPDATE +" long,"
                    + KEY_PHOTOPATH +" text"
                    + ");";

    private static final String STR_URI_PROFILE = "content://com.selmetor.management.providers.profile/profile";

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

        // Return a string that identifies the MIME type for a Content Provider URI
        switch (uriMatcher.match(uri)) {
            case 1: return TYPE_CURSOR_DIR;
            case 2: return TYPE_CURSOR_ITEM;
            // Any other URI, including one with another authority or path, is rejected with
            // IllegalArgumentException.
            default: throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
        }
    }
}
