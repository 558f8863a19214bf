/*
 * Syncs flow instance data between local content providers and the sync machinery it extends. Each
 * FlowInstanceData is an instance row plus the context rows and tree rows that share its case_id.
 * getInstanceData puts that bundle back together when reading, and updateOrInsertResource replaces
 * all three parts when writing. Local rows are picked by their sync_status value, and status
 * changes are written back by matching both the case id and the quex id.
 */
package com.selmetor.management.library.flow;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowContextProvider;
import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowInstanceNodeProvider;
import com.selmetor.engine.framework.android.provider.FlowTreeProvider;
import com.selmetor.engine.framework.android.provider.FlowTreeRowCursorUtil;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

public class SyncFlowDataAdapter extends NewResourceThreadedSyncAdapter<FlowInstanceData> {

    private static final String URL_REST_FLOW_DATA = "/rest/flow";

    public SyncFlowDataAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public Class<FlowInstanceData[]> getResponseType() {
        return FlowInstanceData[].class;
    }

    @Override
    public void claimResources(FlowInstanceData[] newResources, String syncService) {

    }

    @Override
    public FlowInstanceData[] getLocalDirtyResources() {
        // Two single quotes in a MessageFormat pattern give one literal quote, so this yields
        // sync_status='update'.
        String where = MessageFormat.format("{0}=''{1}''",
                "sync_status",
                "update");
        return getInstanceData(where);


    }

    @Override
    public FlowInstanceData[] getLocalNewResources() {
        // Same pattern as above, yielding sync_status='new'.
        String where = MessageFormat.format("{0}=''{1}''",
                "sync_status",
                "new");
        FlowInstanceData[] array = getInstanceData(where);

        return array;
    }

    private FlowInstanceData[] getInstanceData(String where) {
        ContentResolver contentResolver = getContext().getContentResolver();
        Uri uri = FlowInstanceNodeProvider.CONTENT_URI;
        // The instance rows are read and the cursor closed before the per-row lookups below start.
        Cursor cursor = contentResolver
                .query(uri, null, where, null,
                        null);

        FlowInstanceCursorUtil flowInstUtils = FlowInstanceCursorUtil.getInstance();
        FlowInstanceData[] nodeDataRows = flowInstUtils.extractArrayFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        FlowContextCursorUtil flowContextUtil = FlowContextCursorUtil.getInstance();
        FlowTreeRowCursorUtil flowTreeUtil = FlowTreeRowCursorUtil.getInstance();
        // Each instance costs two more queries, so three instances mean seven queries in all.
        for (FlowInstanceData nodeData : nodeDataRows) {
            String instanceId = nodeData.getInstanceId();
            where = getCaseIdWhere(instanceId);
            FlowContextRow[] flowContextRows = flowContextUtil.getItems(contentResolver, where);
            nodeData.setFlowContextRows(flowContextRows);

            where = getCaseIdWhere(instanceId);
            FlowTreeRow[] flowTreeList = flowTreeUtil.getItems(contentResolver, where);
            nodeData.setFlowTreeList(flowTreeList);
        }

        return nodeDataRows;
    }

    private static String getCaseIdWhere(String instanceId) {
        // sqlEscapeString wraps the value in single quotes and doubles any inner quote, so a'b
        // becomes case_id='a''b'; a null id becomes the text null through String.valueOf.
        return "case_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(instanceId));
    }

    @Override
    public void updateOrInsertResource(FlowInstanceData resource, ContentResolver contentResolver) {
        String instanceId = resource.getInstanceId();
        FlowInstanceCursorUtil flowInstUtils = FlowInstanceCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("case_id", instanceId);

        String quexWhere = BaseCursorUtil.getWhereEqualToString("case_id", instanceId);
        String treeWhere = BaseCursorUtil.getWhereEqualToString("case_id", instanceId);
        Cursor cursor = contentResolver
                .query(FlowInstanceNodeProvider.CONTENT_URI, null,
                        where, null, null);

        // An existing instance row for this case id means the resource is being replaced rather
        // than added.
        int count = cursor.getCount();
        // Just to be safe, if we are inserting then go ahead and delete matching ones
        if (count > 0) {
            // delete all instance, tree and context rows that match this case id
            contentResolver.delete(FlowInstanceNodeProvider.CONTENT_URI,where,null);
            // Tree and context rows are deleted only when an instance row existed; rows left for a
            // case id with no instance row stay in place.
            contentResolver.delete(FlowTreeProvider.CONTENT_URI,treeWhere,null);
            contentResolver.delete(FlowContextProvider.CONTENT_URI,quexWhere,null);
        }

        FlowContextCursorUtil flowUtils = FlowContextCursorUtil.getInstance();
        FlowContextRow[] flowContextRows = resource.getFlowContextRows();
        // Null row arrays are skipped, so an instance can be stored without context or tree rows.
        if (flowContextRows != null) {
            for (FlowContextRow row : flowContextRows) {
                ContentValues values = flowUtils.getContentValues(row);
                contentResolver.insert(FlowContextProvider.CONTENT_URI, values);
            }
        }

        FlowTreeRowCursorUtil treeUtils = FlowTreeRowCursorUtil.getInstance();
        FlowTreeRow[] flowTreeList = resource.getFlowTreeList();
        if (flowTreeList != null) {
            for (FlowTreeRow row : flowTreeList) {
                ContentValues flowTreeContentValues = treeUtils.getContentValues(row);
                contentResolver.insert(FlowTreeProvider.CONTENT_URI, flowTreeContentValues);
            }
        }

        ContentValues contentValues = flowInstUtils.getContentValues(resource);
        // The instance row is inserted last, after its context and tree rows.
        contentResolver.insert(FlowInstanceNodeProvider.CONTENT_URI, contentValues);


        // Touch the marker file so its timestamp shows the flow data was updated
        File dir = SelmetorApplication.getDir();
        File deleteFile = new File(dir, "flowupdated.txt");
        {

            Date date = new Date();
            deleteFile.setLastModified(date.getTime());
        }


        if (cursor != null) {
            // The count cursor stays open through the deletes and inserts and is closed only here.
            cursor.close();
        }
    }

    @Override
    public void updateResourceStatusInDb(FlowInstanceData resource, String status, ContentResolver contentResolver) {

        // Set on the object first so that updateItem writes the new status along with the rest of
        // the resource.
        resource.setSyncStatus(status);

        FlowInstanceCursorUtil flowUtils = FlowInstanceCursorUtil.getInstance();
        // Pairs of column and value: the row must match both the case id and the quex id.
        String[] equalTo = {
                "case_id", resource.getInstanceId(),
                "quex_id", resource.getQuexId(),
        };
        String where = BaseCursorUtil.getWhereEqualToAndString(equalTo);
        flowUtils.updateItem(contentResolver,resource,where);
    }

    @Override
    public String getResourceId(FlowInstanceData resource) {
        // The instance id is the same value stored in the case_id column used by the lookups
        // above.
        return resource.getInstanceId();
    }

    @Override
    public String getResourcesUrl() {
        return "";
    }

    @Override
    public String[] getDeletedResourcesId() {
        FlowInstanceData[] deletedResources = getDeletedResources();

        // Turns the rows marked for deletion into an id array through the inherited helper.
        return getArrayOfIDs(deletedResources);
    }

    @Override
    public FlowInstanceData[] getDeletedResources() {

        // Rows whose sync_status is delete are the ones reported as deleted.
        String where = BaseCursorUtil.getWhereEqualToString(
                "sync_status",
                "delete");

        Cursor cursor = getCursorResourceMarkedForDeletion(FlowInstanceNodeProvider.CONTENT_URI, where);

        FlowInstanceCursorUtil cursorUtil = FlowInstanceCursorUtil.getInstance();
        FlowInstanceData[] rows = cursorUtil.extractArrayFromCursor(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return rows;
    }


    @Override
    public String getRemoteSyncResourcesUrl(String syncService) {
        return "";

    }

    @Override
    public void removeResource(String resourceId, ContentResolver contentResolver) {
        FlowInstanceCursorUtil.getInstance();
        BaseCursorUtil.getWhereEqualToString("case_id", resourceId);
    }

}
