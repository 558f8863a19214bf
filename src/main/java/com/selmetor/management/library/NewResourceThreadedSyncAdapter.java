/*
 * Generic layer over the base adapter: it declares the per-resource hooks a concrete adapter
 * supplies, such as the resources URL, response array type, local dirty, new and deleted lookups,
 * id extraction, status writes and claiming. It adds two helpers, a query over a content URI and
 * an id-array builder. Its onPerformSync body is empty.
 */
package com.selmetor.management.library;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public abstract  class NewResourceThreadedSyncAdapter<T> extends NewBaseThreadedSyncAdapter {

    public NewResourceThreadedSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
    }

    /**
     * columnName is used as the whole WHERE clause with no arguments, so it must be a complete
     * selection expression. All columns are returned, unsorted. The caller owns the returned
     * cursor.
     */
    protected Cursor getCursorResourceMarkedForDeletion(Uri contentUri_, String  columnName) {
        ContentResolver cr = getContext().getContentResolver();

        String[] projection = null;
        String where = columnName;
        String [] whereArgs = null;
        String sortOrder = null;
        Cursor cursor = cr.query(contentUri_, projection, where, whereArgs, sortOrder);
        return cursor;
    }


    /**
     * Keeps input order: idArray[i] is the id of resources[i], and an empty input gives an empty
     * array.
     */
    protected String [] getArrayOfIDs(T[] resources) {
        String[] idArray = new String[resources.length];
        int i = 0;
        for(T resource : resources) {
            idArray[i] = getResourceId(resource);
            ++i;
        }
        return idArray;
    }


    public abstract String getResourcesUrl();

    public abstract Class<T[]> getResponseType();

    public abstract void updateOrInsertResource(T resource, ContentResolver contentResolver);

    public abstract T [] getDeletedResources();

    public abstract String [] getDeletedResourcesId();

    public abstract T [] getLocalDirtyResources();

    public abstract T [] getLocalNewResources();

    public abstract String getResourceId(T resource);

    public abstract void updateResourceStatusInDb(T resource, String newValue, ContentResolver contentResolver);

    public abstract void claimResources(T[] resources, String authToken_);

}
