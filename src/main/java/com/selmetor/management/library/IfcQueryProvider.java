/*
 * Declares three cursor operations: a raw SQL query, a structured query by columns, table, filter,
 * grouping and order, and a row count.
 */
package com.selmetor.management.library;

import android.database.Cursor;

/**
 * Used to perform cursor queries
 */
public interface IfcQueryProvider {
    Cursor runRawQuery(String query);

    Cursor runRawQuery(String[] columnNames, String tableName, String whereClause, String[] whereArgs,
                              String groupBy, String having, String sortOrder);

    int getCount(Cursor cursor);
}
