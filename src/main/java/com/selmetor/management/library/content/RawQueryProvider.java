/*
 * Runs SQL against one database that all instances share. The first constructor call opens it for
 * writing through DatabaseHelper, and later instances reuse the static handle. Queries return
 * cursors, built either from table, selection and sort parts or from raw SQL text. getCount reads
 * a single count out of such a cursor.
 */
package com.selmetor.management.library.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.selmetor.management.library.IfcQueryProvider;

public class RawQueryProvider implements IfcQueryProvider {
	private static final String	DATABASE_NAME	= "flowbitmanagement.db";
	/**
	 * current database version
	 */
	private static final int DATABASE_VERSION = 2;
	protected static SQLiteDatabase	db;
	
	public RawQueryProvider(Context context) {
		init(context);
	}

	private void init(Context context)
	{
		// Open the shared database once
		if (db == null) {
			// Using the application context keeps the shared handle from holding on to the
			// activity that created the first instance.
			Context applicationContext = context.getApplicationContext();
			DatabaseHelper dbHelper = new DatabaseHelper(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
			db = dbHelper
					.getWritableDatabase();
		}
	}

	/* (non-Javadoc)
	 * @see com.selmetor.management.library.IfcQueryProvider#runRawQuery(java.lang.String[], java.lang.String, java.lang.String, java.lang.String[], java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Cursor runRawQuery(String[] projection, String tables, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tables);
		Cursor c = qb.query(db, 
                projection, 
                selection, 
                selectionArgs,
                groupBy,
                having,
                sortOrder
                );
		return c;
	}
	
	/* (non-Javadoc)
	 * @see com.selmetor.management.library.IfcQueryProvider#runRawQuery(java.lang.String)
	 */
	@Override
	public Cursor runRawQuery(String query) {
		Cursor result = db.rawQuery(query, null);
		return result;
	}
	
	@Override
	public int getCount(Cursor c)
	{
		int count = 0;
		// Reads column 0 of the first row, so it suits a SELECT COUNT(*) style query. A null or
		// empty cursor gives 0.
		if (c != null && c.moveToFirst()) {
			count = c.getInt(0);
		}
		return count;
	}
	
	public void execSql(String sql) {
		// Null or empty SQL is skipped instead of being passed to execSQL.
		if (sql != null && sql.length() != 0) {
			db.execSQL(sql);
		}
	}
}
