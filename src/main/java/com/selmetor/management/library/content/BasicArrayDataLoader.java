package com.selmetor.management.library.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * This is a generic loader class that uses AsyncTaskLoader. This is the base entry class to extract data from a
 * database using content providers and returns it on a array basis. It has to be extended using generic types and
 * implementing the functions getContentUri() and extractDataArray(Cursor cursor) correctly for the datatype.
 */

public abstract class BasicArrayDataLoader<T> extends AsyncTaskLoader<T[]> {
    /**
     * Passed unchanged as the selection on every load.
     */
    private String where;

    abstract protected T[] extractDataArray(Cursor cursor);
    
    abstract protected Uri getContentUri();

    public BasicArrayDataLoader(Context context) {
        super(context);
    
        where = "";
    }
    
    @Override
    public T[] loadInBackground() {
    
        // Retrieve the content resolver to query the data.
    	Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        Uri _uri = getContentUri();
    
        // Projection and sort order default to null, meaning all columns and the provider's
        // default order. Subclasses override the getters to change them.
        Cursor cursor = cr.query(_uri, getProjection(), where, null, getSortOrder());
        // Extract all the objects from Content Resource Query.
        T[] resultArray = extractDataArray(cursor);
    
        // Close the cursor
        if (cursor != null)
            cursor.close();
        // The cursor is already closed here, so extractDataArray must copy everything it needs
        // before returning.
        return resultArray;
    
    }

    public String[] getProjection() {
        return null;
    }

    public String getSortOrder() {
        return null;
    }

    /**
     * Setting this means that the Observable gets same deliveries from the Loader but with a different filter
     * condition.
     */
    public String getWhere() {
        return where;
    }

    /**
     * Takes effect on the next load and does not restart the loader itself.
     */
    public void setWhere(String _where) {
        where = _where;
    }
    
}
