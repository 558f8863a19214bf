package com.selmetor.management.library.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * This is a generic loader class that uses AsyncTaskLoader. This is the base entry class to extract data from a
 * database using content providers and returns it on a per object basis.
 * 
 * It has to be extended using generic types and implementing the functions getContentUri() and
 * extractDataObjects(Cursor cursor) correctly for the datatype.
 */
public abstract class BasicDataLoader<T> extends AsyncTaskLoader<T> {
    /**
     * Must return an array even for a null cursor, because loadInBackground reads its length.
     */
    abstract protected T[] extractDataObjects(Cursor cursor);

    abstract protected T getEmptyObject();

    abstract protected Uri getContentUri();

    public BasicDataLoader(Context context) {
        super(context);

        // -1 marks "no id set". This class only stores the id and never adds it to the query.
        dataItemId = -1;

        where = null;
    }

    private long dataItemId;

    private String where;

    public T loadInBackground() {

        // Retrieve the content resolver to query the data.
    	Context context = getContext();
        ContentResolver cr = context.getContentResolver();

        Uri _uri = getContentUri();

        // Only the where filter is applied. With where null, every row is queried and only the
        // first in the provider's default order is returned.
        Cursor cursor = cr.query(_uri, null, getWhere(), null, null);
        // Extract all the objects from Content Resource Query.
        T[] resultArray = extractDataObjects(cursor);

        // Close the cursor
        if (cursor != null)
            cursor.close();

        // No rows gives getEmptyObject(), so the result is null only if that method returns null.
        return (resultArray.length == 0) ? getEmptyObject() : resultArray[0];

    }

    /** The additional info you can state to call up the loader's data repeatedly for a different _id */
    public long getDataItemId() {
        return dataItemId;
    }

    public void setDataItemId(long dataItemId) {
        this.dataItemId = dataItemId;
    }

    /**
     * Setting this means that the Observable gets same deliveries from the Loader but with a different filter
     * condition.
     */
    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }
}
