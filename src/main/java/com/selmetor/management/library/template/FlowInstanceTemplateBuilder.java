/*
 * Builds template data for a flow instance in two steps. createTemplateComponent copies a
 * FlowInstanceData under a fresh random id and remaps its assignment and work ids through
 * patternMap. It also attaches the instance's flow context and flow tree rows, read by the old
 * instance id and rewritten in memory. batchCreateOperations later turns such a component into
 * insert operations for the instance, context and tree providers. The last generated id stays in
 * serverId until clear resets it, and flow instances report no children.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowContextProvider;
import com.selmetor.engine.framework.android.provider.FlowInstanceNodeProvider;
import com.selmetor.engine.framework.android.provider.FlowTreeProvider;
import com.selmetor.engine.framework.android.provider.FlowTreeRowCursorUtil;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class FlowInstanceTemplateBuilder implements IfcTemplateBuilder {
    /**
     * Holds the id from the latest createTemplateComponent call, so getServerId must be read
     * before the next create or clear.
     */
    private String serverId = "";

    @Override
    public List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver cr) {
        //noinspection unchecked
        return new ArrayList(0);
    }

    @Override
    public TemplateComponent createTemplateComponent(SelmetorSerializable item, HashMap<String,String> patternMap, String currentUserId, ContentResolver cr) {
        FlowInstanceData data = (FlowInstanceData) item;
        String oldInstanceId = data.getInstanceId();
        // patternMap maps old ids to new ones; an assignment id with no entry leaves the copy with
        // a null assignment id.
        String newParentId = patternMap.get(data.getAssignmentId());
        serverId = UUID.randomUUID().toString();
        FlowInstanceData tmplData = FlowInstanceData.copy(data);
        tmplData.setAssignmentId(newParentId);
        tmplData.setInstanceId(serverId);
        tmplData.setSyncStatus("new");
        TemplateComponent component = new TemplateComponent();
        component.setItem(tmplData);
        component.setType(FlowInstanceData.class.getCanonicalName());

        String oldWorkId = tmplData.getQuexId();
        // Ids embedded in context and response ids carry the work id without dashes, so both ids
        // are stripped before substring replacement; e.g. old "a-b" and new "c-d" turn "x_ab_1"
        // into "x_cd_1".
        String oldSafeId = oldWorkId.replaceAll("-", "");
        String newWorkId = patternMap.get(oldWorkId);
        // patternMap must hold the work id; otherwise newWorkId is null and this line throws
        // NullPointerException.
        String newSafedId = newWorkId.replaceAll("-", "");
        tmplData.setQuexId(newWorkId);
        // Process flow context.
        FlowContextCursorUtil instance = FlowContextCursorUtil.getInstance();
        // Rows are looked up by the old instance id, before being reassigned to the new serverId
        // below.
        String where = BaseCursorUtil.getWhereEqualToString("case_id", oldInstanceId);
        FlowContextRow[] items = instance.getItems(cr, where);
        for(FlowContextRow row : items){
            // The rows are changed only in memory and attached to the copy; nothing is written
            // back through the resolver here.
            row.setInstanceId(serverId);
            String repContId = row.getContextId().replaceAll(oldSafeId, newSafedId);
            row.setContextId(repContId);
        }
        tmplData.setFlowContextRows(items);

        FlowTreeRowCursorUtil instance2 = FlowTreeRowCursorUtil.getInstance();
        where = BaseCursorUtil.getWhereEqualToString("case_id", oldInstanceId);
        FlowTreeRow[] treeRows = instance2.getItems(cr, where);
        for(FlowTreeRow treeRow : treeRows){
            treeRow.setInstanceId(serverId);
            String repId = treeRow.getResponseId().replaceAll(oldSafeId, newSafedId);
            treeRow.setResponseId(repId);
        }

        tmplData.setFlowTreeList(treeRows);

        return component;
    }

    @Override
    public void setTemplateId(String templateId) {

    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public void clear() {
        serverId = "";
    }

    @Override
    public void batchCreateOperations(HashMap<String, String> patternMap, TemplateComponent item, BatchOperationsMap tco) {
        // The assignment and work ids stored on the component are looked up again in patternMap,
        // so the map passed here must contain those values as keys.
        FlowInstanceData tmplData = (FlowInstanceData) item.getItem();
        String oldAssigmentId = tmplData.getAssignmentId();
        String newAssigmentId = patternMap.get(oldAssigmentId);
        // Every inserted row uses the mapped assignment id as its case id, not the serverId
        // generated in createTemplateComponent.
        String newServerId = newAssigmentId;
        String oldWorkId = tmplData.getQuexId();
        String newWorkId = patternMap.get(oldWorkId);
        ContentValues values = new ContentValues();
        values.put("treeflow_id", tmplData.getTreeFlowId());
        // new parent and new case id
        values.put("assignment_id", newAssigmentId);
        values.put("case_id", newServerId);
        values.put("quex_id", newWorkId);
        values.put("sync_status", "update");
        // Each of the three providers gets its own authority string alongside its content URI.
        tco.addInsertOperation(FlowInstanceNodeProvider.CONTENT_URI,
                "com.selmetor.engine.framework.android.provider1", values);
        FlowContextRow[] contextRows = tmplData.getFlowContextRows();
        // The dash-stripped replacement is applied again, this time to the context and response
        // ids as stored on the component.
        String oldSafeId = oldWorkId.replaceAll("-", "");
        String newSafedId = newWorkId.replaceAll("-", "");
        for(FlowContextRow contextRow : contextRows){
            String contextId = contextRow.getContextId().replaceAll(oldSafeId, newSafedId);
            ContentValues v2 = new ContentValues();
            v2.put("flow_id", newWorkId);
            v2.put("case_id", newServerId);
            v2.put("context_id", contextId);
            v2.put("value", contextRow.getValue());
            tco.addInsertOperation(FlowContextProvider.CONTENT_URI,
                    "com.selmetor.engine.framework.android.provider2", v2);
        }
        FlowTreeRow[] treeRows = tmplData.getFlowTreeList();
        // One insert per tree row; the tree structure ids (treeflow, edge, parent treeflow) are
        // copied unchanged, and only the case, work and response ids are remapped.
        for(FlowTreeRow treeRow : treeRows){
            String responseId = treeRow.getResponseId().replaceAll(oldSafeId, newSafedId);
            ContentValues v3 = new ContentValues();
            v3.put("treeflow_id", treeRow.getTreeFlowId());
            v3.put("edge_id", treeRow.getEdgeId());
            v3.put("ptreeflow_id", treeRow.getParentTreeFlowId());
            v3.put("case_id", newServerId);
            v3.put("quex_id", newWorkId);
            v3.put("response_id", responseId);
            v3.put("response_val", treeRow.getResponseVal());
            tco.addInsertOperation(FlowTreeProvider.CONTENT_URI,
                    "com.selmetor.engine.framework.android.provider", v3);
        }

    }
}
