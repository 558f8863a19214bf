/*
 * Declares a content provider for one table whose only column is an autoincrement _id, supplying
 * its URI matcher, create statement, table name, default sort key and MIME types through overrides
 * of BaseContentProvider.
 */
package com.selmetor.management.bigcookie;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

public class BigCookieContentProvider extends BaseContentProvider {
    public static final String AUTHORITY = "com.selmetor.management.providers.bigcookie";
    private static final String STR_URI_BIGCOOKIE = "content://com.selmetor.management.providers.bigcookie/bigcookie";
    public static final Uri CONTENT_URI = Uri
            .parse(STR_URI_BIGCOOKIE);
    static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    private static final int bigcookie = 1;
    private static final int bigcookie_ID = 2;
    public static final String KEY_ID = "_id";
    private static final String DATABASE_TABLE = "bigcookie";
    /**
     * Package-visible copy of the same SQL that getTableCreateStatement assembles from
     * DATABASE_TABLE and KEY_ID.
     */
    static final String TABLE_CREATE = "create table bigcookie (_id integer primary key autoincrement); ";

    private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.bigcookie";
    private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.bigcookie";

    static {
        // Map URI
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, bigcookie);
        uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", bigcookie_ID);
    }

    @Override
    public UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    @Override
    public String getTableCreateStatement() {
        String databaseCreate = "create table "
                + DATABASE_TABLE
                + " ("
                + BigCookieContentProvider.KEY_ID
                + " integer primary key autoincrement); ";
        return databaseCreate;
    }

    @Override
    public String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public String getDefaultOrderKey() {
        return KEY_ID;
    }

    @Override
    public String getType(Uri uri) {
        // Code 1 yields the directory type and code 2 the single-item type; any URI that matched
        // no pattern reaches the default and throws.
        switch (uriMatcher.match(uri)) {
        case bigcookie:
            return TYPE_CURSOR_DIR;
        case bigcookie_ID:
            return TYPE_CURSOR_ITEM;
        default:
            throw new IllegalArgumentException("Unsupported URI: "
                    + uri.toString());
        }
    }

}
