/*
 * Collects content provider operations per content URI and applies each group to its provider
 * authority in batches. Each add method appends to the group for its URI. Once a group holds more
 * than 50 operations, it is applied at once with applyBatch and emptied. executeAll applies
 * whatever remains in every non-empty group. When a batch fails, the error is logged and the
 * operations stay queued, so they are retried with the next flush of that group.
 */
package com.selmetor.management.library.template;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.selmetor.management.library.SelmetorApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BatchOperationsMap {

    private static final String  TAG = "BatchOperationsMap";
    /**
     * Keyed by content URI. A group is created on the first operation for its URI and is never
     * removed, even after it is flushed.
     */
    HashMap<Uri,BatchOp> opMaps = new HashMap<Uri,BatchOp>(5);

    /**
     * A non-static inner class, so each group is tied to its enclosing map. The authority is taken
     * from the first call for a URI, and later calls with a different authority for the same URI
     * do not change it.
     */
    public class BatchOp {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String authority = "";
        Uri contentUri = null;
    };


    /**
     * Flushes on the 51st queued operation. For example, 120 inserts for one URI are applied at 51
     * and at 102, leaving 18 for executeAll.
     */
    public void addInsertOperation(Uri contentUri,String authority,ContentValues values) {
        ArrayList<ContentProviderOperation> ops = getOperations(contentUri,authority);

        ContentProviderOperation cpo = ContentProviderOperation.newInsert(contentUri).withValues(values).build();
        ops.add(cpo);
        if(ops.size() > 50) {
            ContentResolver cr = SelmetorApplication.getContext().getContentResolver();

            try {
                cr.applyBatch(authority,ops);
                // clear() runs only after a successful applyBatch. After a failure the list keeps
                // growing, and each later add that finds more than 50 operations retries all of
                // them.
                ops.clear();
            } catch (RemoteException e) {
                Log.e(TAG, "Could not add new data", e);

            } catch (OperationApplicationException e) {
                Log.e(TAG, "Could not add new data", e);
            }
        }
    }

    /**
     * Same batching as addInsertOperation. The where clause is passed with null selection
     * arguments, so it must carry its values inline.
     */
    public void addUpdateOperation(Uri contentUri,String authority,ContentValues values, String where) {
        ArrayList<ContentProviderOperation> ops = getOperations(contentUri,authority);

        ContentProviderOperation cpo = ContentProviderOperation.newUpdate(contentUri).withSelection(where,null).withValues(values).build();
        ops.add(cpo);
        if(ops.size() > 50) {
            ContentResolver cr = SelmetorApplication.getContext().getContentResolver();

            try {
                cr.applyBatch(authority,ops);
                ops.clear();
            } catch (RemoteException e) {
                Log.e(TAG, "Could not add new data", e);

            } catch (OperationApplicationException e) {
                Log.e(TAG, "Could not add new data", e);
            }
        }
    }



    /**
     * Deletes batch the same way as inserts and updates, with the where clause also passed without
     * selection arguments.
     */
    public void addDeleteOperation(Uri contentUri,String authority,String where) {
        ArrayList<ContentProviderOperation> ops = getOperations(contentUri,authority);

        ContentProviderOperation cpo = ContentProviderOperation.newDelete(contentUri).withSelection(where,null).build();
        ops.add(cpo);
        if(ops.size() > 50) {
            ContentResolver cr = SelmetorApplication.getContext().getContentResolver();

            try {
                cr.applyBatch(authority,ops);
                ops.clear();
            } catch (RemoteException e) {
                Log.e(TAG, "Could not add new data", e);

            } catch (OperationApplicationException e) {
                Log.e(TAG, "Could not add new data", e);
            }
        }

    }

    /**
     * Returns the live list for the URI, creating and registering its group if none exists yet, so
     * items added by callers are queued directly.
     */
    public ArrayList<ContentProviderOperation> getOperations(Uri contentUri,String authority) {
        BatchOp batchOp = opMaps.get(contentUri);

        if(batchOp == null) {
            batchOp = new BatchOp();
            batchOp.authority = authority;
            batchOp.contentUri = contentUri;
            opMaps.put(contentUri,batchOp);
        }

        return batchOp.ops;
    }

    /**
     * Returns true once any operation was ever added for the URI, even if every queued operation
     * has since been applied and cleared.
     */
    public boolean containsOperations(Uri toCheckContentUri) {
        return opMaps.containsKey(toCheckContentUri);
    }

    /**
     * Flushes every group that still has operations, each to its own authority in its own batch. A
     * failure in one group is logged and does not stop the others.
     */
    public void executeAll() {
        Collection<BatchOp> batchOps = opMaps.values();
        ContentResolver cr = SelmetorApplication.getContext().getContentResolver();
        for(BatchOp batchOp: batchOps) {
            if(batchOp.ops.size() >0) {

                try {
                    cr.applyBatch(batchOp.authority, batchOp.ops);
                    batchOp.ops.clear();
                } catch (RemoteException e) {
                    Log.e(TAG, "Could not add new data", e);

                } catch (OperationApplicationException e) {
                    Log.e(TAG, "Could not add new data", e);
                }
            }
        }
    }
}
