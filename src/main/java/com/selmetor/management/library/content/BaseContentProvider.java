/*
 * Generic SQLite-backed content provider in which each subclass supplies one table: its name,
 * create statement, URI matcher and default sort order. onCreate opens a database file shared by
 * all subclasses through DatabaseHelper, and creates the subclass's table if sqlite_master has no
 * entry for it. query, insert, update and delete then run against that table through the db field.
 * URIs matched as SINGLE_ROW carry the row id in their second path segment, which becomes an "_id
 * = n" condition combined with any caller condition. Writes that change at least one row notify
 * the content resolver, so cursors registered on the URI can reload.
 */
package com.selmetor.management.library.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public abstract class BaseContentProvider extends ContentProvider {

    protected static final String UNSUPPORTED_URI = "Unsupported URI: ";
    /**
     * Codes that subclass UriMatchers must return. query treats every code other than SINGLE_ROW
     * as the whole table, while delete and update reject any code other than these two.
     */
    protected static final int ALL_ROWS = 1;
    protected static final int SINGLE_ROW = 2;
    public static final String KEY_ID = "_id";
    
    /**
     * Passed to DatabaseHelper; raising it makes the helper run onUpgrade for the shared file.
     */
    protected static final int DATABASE_VERSION = 2;
    /**
     * Every subclass opens this same file, so several providers keep one table each in one
     * database.
     */
    private static final String DATABASE_NAME = "flowbitmanagement.db";
    private static final String TABLE_CHECK_SQL = "SELECT name FROM sqlite_master WHERE type='table' AND name=";
    
    protected SQLiteDatabase db;
    DatabaseHelper dbHelper;
    
    public String getTables() {
        return getTableName();
    }
    
    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(context.getApplicationContext(), 
                DATABASE_NAME, null, DATABASE_VERSION);
        
        // The helper needs the table name and create statement before getWritableDatabase, because
        // its onCreate runs this statement when the file is first created.
        String tablename = getTableName();
        dbHelper.setTableName(tablename);
        String tableCreateStatement = getTableCreateStatement();
        dbHelper.setCreateStatement(tableCreateStatement);
        
        db = dbHelper.getWritableDatabase();
        // The helper's onCreate only ran for whichever provider created the file, so the other
        // providers create their tables here. Example: provider A opens first and the file gets
        // A's table; provider B then finds no sqlite_master row for its name and executes its own
        // statement.
        String tableCheckSql = TABLE_CHECK_SQL + "'" + tablename + "';";
        Cursor query = db.rawQuery(tableCheckSql, null);
        if(query == null || query.getCount()<1) {
            db.execSQL(tableCreateStatement);
        }
        return (db == null) ? false : true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // If this is a row query, limit the result set to the passed in row.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTables());
        switch (getUriMatcher().match(uri))
        {
            case SINGLE_ROW :
                long rowID = getRowId(uri);
                StringBuilder controlIDWhereClause = new StringBuilder(KEY_ID + " = " + rowID);
                // SQLiteQueryBuilder ANDs this appended clause with the caller's selection, so a
                // selection can narrow the row query but not widen it.
                qb.appendWhere(controlIDWhereClause);
                break;
            default:
                ;
        }

        String defaultOrder = getDefaultOrderKey();
        // If no sort order is specified use the default
        String orderBy;
        // A null or empty sortOrder falls back to the subclass's default order key.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultOrder;
        } else {
            orderBy = sortOrder;
        } 
        
        // Apply the query to the underlying database.
        Cursor c = qb.query(db,
                    projection, 
                    selection, 
                    selectionArgs,
                    null, 
                    null, 
                    orderBy);
        
        // Register the contexts ContentResolver to be notified if
        // the cursor result set changes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        // Return a cursor to the query result.
        return c;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert the new row, will return the row number if successful.
        long rowID = db.insert(getTableName(), null, values);
        
        // Return a URI to the newly inserted row on success.
        if (rowID > 0) {
            Uri _uri = ContentUris.withAppendedId(uri, rowID);
            notify(_uri, 1, values);
            return _uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String tablename = getTableName();
        int count = 0;
        switch (getUriMatcher().match(uri))
        {
            case ALL_ROWS :
                count = db.delete(tablename, where, whereArgs);
                break;
            case SINGLE_ROW :
                long rowID = getRowId(uri);
                // For id 5 and where "name='x'" the clause becomes "_id=5 AND (name='x')". The
                // parentheses keep an OR in the caller's clause from escaping the id restriction.
                String whereClause = new StringBuilder(KEY_ID).append("=").append(rowID).toString();
                whereClause = getAppendedWhere(where, new StringBuilder(whereClause));
                count = db.delete(tablename, whereClause, whereArgs);
                break;
            default :
                // Unmatched URIs are rejected before any row is touched or any observer notified.
                throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
        }
        // The URI is notified as passed in, so a single-row change notifies the row URI rather
        // than the table URI.
        notify(uri, count, null);
        return count;
    }
    
    /**
     * Skips notification when no row changed, so a zero-row update or delete does not make
     * observers requery.
     */
    protected void notify(Uri uri, int count, ContentValues values) {
        // Notify any observers of the change in the data set.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        String tablename = getTableName();
        int count = 0;
        switch (getUriMatcher().match(uri))
        {
            case ALL_ROWS :
                count = db.update(tablename, values, where, whereArgs);
                break;
            case SINGLE_ROW :
                long rowID = getRowId(uri);
                String whereClause = new StringBuilder(KEY_ID).append("=").append(rowID).toString();
                whereClause = getAppendedWhere(where, new StringBuilder(whereClause));
                count = db.update(tablename, values, whereClause, whereArgs);
                break;
            default :
                throw new IllegalArgumentException(UNSUPPORTED_URI + uri);
        }
        notify(uri, count, values);
        return count;
    }
    
    private static long getRowId(Uri uri) {
        // The id must be the second path segment and numeric: Long.parseLong throws
        // NumberFormatException otherwise, and a URI with fewer than two segments makes get(1)
        // throw.
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    /**
     * Returns the id clause unchanged when where is null or empty; otherwise it appends the
     * caller's clause in parentheses, modifying the passed builder.
     */
    protected String getAppendedWhere(String where, final StringBuilder controlIDWhereClause) {
        if (TextUtils.isEmpty(where)) {
            where = controlIDWhereClause.append("").toString();
        } else {
            where = controlIDWhereClause.append(" AND (").append(where).append(")").toString();
        }
        return where;
    }

    /**
     * Must map table URIs to ALL_ROWS and row URIs to SINGLE_ROW for the switches above.
     */
    abstract public UriMatcher getUriMatcher();

    abstract public String getTableName();

    abstract public String getTableCreateStatement();

    abstract public String getDefaultOrderKey();
    
}
