/*
 * Maps between database rows and objects of type T for one content URI. Subclasses supply array
 * creation, row-to-object and object-to-ContentValues conversion, and the default URI. getItems
 * queries the resolver, walks the cursor with extractArrayFromCursor and closes it, while
 * insertItem and updateItem write objects back through the resolver, optionally on an AsyncTask.
 * Static helpers read typed columns by name and build where strings from MessageFormat templates.
 */
package com.selmetor.management.library.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.text.MessageFormat;
import java.util.Date;

public abstract class BaseCursorUtil<T> {
    
    protected BaseCursorUtil() {
    };

    /**
     * Returns a zero-length array for a null or empty cursor. Otherwise the array is sized by
     * getCount and filled one row per slot from the first row to the last: 3 rows give indices 0
     * to 2. The cursor is left moved past its last row.
     */
    public T[] extractArrayFromCursor(final Cursor cursor) {
    
        T[] resultArray = getArrayOfCount(0);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count >= 1) {
                cursor.moveToFirst();
                resultArray = getArrayOfCount(count);
                int i = 0;
                do {
                    resultArray[i++] = getNext(cursor);
                } while (cursor.moveToNext());
            }
        }
        return resultArray;
    }

    /**
     * Same walk, but each row goes through getNext with column names, which yields null unless a
     * subclass overrides it.
     */
    public T[] extractArrayFromCursor(final Cursor cursor, String[] columnnames) {
    
        T[] resultArray = getArrayOfCount(0);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count >= 1) {
                cursor.moveToFirst();
                resultArray = getArrayOfCount(count);
                int i = 0;
                do {
                    resultArray[i++] = getNext(cursor, columnnames);
                } while (cursor.moveToNext());
            }
        }
        return resultArray;
    }

    /**
     * Must return an array of exactly count slots; count 0 supplies the empty result.
     */
    abstract public T[] getArrayOfCount(final int count);

    abstract public T getNext(final Cursor cursor);

    /**
     * Creates an object from a cursor, matching its columns with the given column names. Returns null unless
     * overridden.
     */
    public T getNext(final Cursor cursor, final String[] columnnames) {
        return null;
    }

    /**
     * The table name is not used; the call goes to the single-argument getNext.
     */
    public T getNext(final Cursor cursor, String tablename) {
        return getNext(cursor);
    }

    /**
     * A stored 0 is read back as null, matching setContentValueDate, which writes nothing for a
     * null date.
     */
    public static Date getDate(final Cursor c, final String columnname) {
        long datetime = getLong(c, columnname);
        return datetime == 0 ? null : new Date(datetime);
    }

    public static String getString(final Cursor c, final String columnname) {
        int columnindex = c.getColumnIndex(columnname);
        return c.getString(columnindex);
    }

    public static long getLong(final Cursor c, final String columnname) {
        int columnindex = c.getColumnIndex(columnname);
        return c.getLong(columnindex);
    }

    public static double getDouble(final Cursor c, final String columnname) {
        int columnindex = c.getColumnIndex(columnname);
        return c.getDouble(columnindex);
    }

    public T[] getItems(ContentResolver cr, String selection) {
        // No selection arguments and no sort order are passed, so the provider's default order
        // applies.
        Cursor cursor = cr.query(getDefaultContentUri(), null, selection, null, null);
        T[] itemsArray = extractArrayFromCursor(cursor);
        // The cursor is closed once the array is built, so objects made by getNext must not keep
        // it.
        if (cursor != null) {
            cursor.close();
        }
        return itemsArray;
    }

    public T[] getItems(ContentResolver cr, String selection, String orderBy) {
        Cursor cursor = cr.query(getDefaultContentUri(), null, selection, null, orderBy);
        T[] itemsArray = extractArrayFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return itemsArray;
    }

    public abstract T extractFromBundle(Bundle extras, T myObject);

    public AsyncTask<Integer, Integer, Uri> insertItemInBackground(final ContentResolver cr, final T item) {
        AsyncTask<Integer, Integer, Uri> asyncTask = new AsyncTask<Integer, Integer, Uri>() {
            @Override
            protected Uri doInBackground(Integer... params) {
                return insertItem(cr, item);
            }
        };
        // execute returns the task itself, so a caller can get() the inserted row's Uri.
        return asyncTask.execute(0);
    }

    public Uri insertItem(final ContentResolver cr, final T item) {
        Uri defaultContentUri = getDefaultContentUri();
        ContentValues cv = getContentValues(item);
        // The provider's insert returns the default URI with the new row id appended.
        Uri insertedUri = cr.insert(defaultContentUri, cv);
        return insertedUri;
    }

    public abstract Uri getDefaultContentUri();

    public abstract ContentValues getContentValues(final T item);

    public void updateItem(final ContentResolver cr, final T item, final String selection) {
        Uri defaultContentUri = getDefaultContentUri();
        ContentValues values = getContentValues(item);
        // The default URI is matched as the whole table, so every row matching the selection gets
        // the same values; a null selection updates all rows.
        cr.update(defaultContentUri, values, selection, null);
    }

    public void updateItemInBackground(final ContentResolver cr, final T item, final String selection) {
        AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                // The update result is discarded and the task always yields 0.
                updateItem(cr, item, selection);
                return 0;
            }
        };
        asyncTask.execute(0);
    }

    /**
     * A null date leaves the column out of values, so an update keeps the stored value.
     */
    public void setContentValueDate(ContentValues values, String columnName, Date date) {
        if (date != null) {
            values.put(columnName, date.getTime());
        }
    }

    public Date getDateFromBundle(Bundle bundle, String keyname) {
        Date date = null;
        // Bundle.getLong returns 0 for a missing key, so a missing key and a zero time both give
        // null.
        long dateInMillSecs = bundle.getLong(keyname);
        if (0 != dateInMillSecs) {
            date = new Date(dateInMillSecs);
        }
        return date;
    }

    /**
     * In MessageFormat a doubled single quote prints one literal quote, so WHERE_KEY_EQ_VALUE_STR
     * with "name" and "abc" yields name='abc'.
     */
    public static final String WHERE_KEY_EQ_VALUE_NUM = "{0}={1}";
    public static final String WHERE_KEY_EQ_VALUE_STR = "{0}=''{1}''";
    public static final String WHERE_KEY_NOT_EQ_VALUE_STR = "{0}!=''{1}''";
    public static final String WHERE_KEY_EQ_VALUE_AND = "{0}=''{1}'' AND {2}=''{3}''";
    public static final String WHERE_KEY_EQ_AND_STARTWITH = "{0}= ''{1}'' AND {2} LIKE ''{3}%''";
    public static final String WHERE_KEY_EQ_AND_CONTAINS = "{0}= ''{1}'' AND {2} LIKE ''%{3}%''";
    public static final String WHERE_AND = "{0} AND {1}";
    public static final String WHERE_KEY_IN_1_2_3 = "{0} IN (''{1}'', ''{2}'', ''{3}'')";
    public static final String WHERE_KEY_IN_1_2 = "{0} IN (''{1}'', ''{2}'')";
    public static final String WHERE_KEY_NOT_IN_1_2_3 = "{0} NOT IN (''{1}'', ''{2}'', ''{3}'')";
    
    protected int getInteger(Cursor cursor, String keyPeoplecode) {
        int index = cursor.getColumnIndex(keyPeoplecode);
        return cursor.getInt(index);
    }
    
    /**
     * split treats delim as a regular expression, so characters such as "|" or "." need escaping.
     */
    protected static String[] getArray(Cursor cursor, String key, String delim) {
        String longStringStartDates = getString(cursor, key);
        String [] stringArray = longStringStartDates.split(delim);
        return stringArray;
    }
    

    /**
     * The Long is passed as a string so MessageFormat does not apply number grouping: 1234 stays
     * "1234" rather than "1,234".
     */
    public final static String getWhereEqualToNum(String key, Long value) {
        return MessageFormat.format(WHERE_KEY_EQ_VALUE_NUM, key, String.valueOf(value));
    }
    
    public final static String getWhereEqualToString(final String key, final String value) {
        return MessageFormat.format(WHERE_KEY_EQ_VALUE_STR, key, value);
    }

    public final static String getWhereNotEqualToString(final String key, final String value) {
        return MessageFormat.format(WHERE_KEY_NOT_EQ_VALUE_STR, key, value);
    }

    /**
     * Takes key, value, key, value: ("a", "1", "b", "2") gives a='1' AND b='2'.
     */
    public final static String getWhereEqualToAndString(String... objects) {
        return MessageFormat.format(WHERE_KEY_EQ_VALUE_AND, (Object []) objects);
    }

    /**
     * Takes key, value, column and prefix: ("type", "x", "name", "ab") gives type= 'x' AND name
     * LIKE 'ab%'.
     */
    public final static String getWhereEqualToAndStartsWith(final String... objects) {
        return MessageFormat.format(WHERE_KEY_EQ_AND_STARTWITH, (Object []) objects);
    }

    public final static String getWhereEqualToAndContains(final String... objects) {
        return MessageFormat.format(WHERE_KEY_EQ_AND_CONTAINS, (Object []) objects);
    }
    
    /**
     * The first string is the column and the next three are the values, each quoted.
     */
    public final static String getWhereValueInStrings123(String... string_123) {
        return MessageFormat.format(WHERE_KEY_IN_1_2_3, (Object []) string_123);
    }
    
    public final static String getWhereValueInStrings12(String... string_12) {
        return MessageFormat.format(WHERE_KEY_IN_1_2, (Object []) string_12);
    }
    
    public final static String getWhereValueNotInStrings123(String... string_123) {
        return MessageFormat.format(WHERE_KEY_NOT_IN_1_2_3, (Object []) string_123);
    }

}
