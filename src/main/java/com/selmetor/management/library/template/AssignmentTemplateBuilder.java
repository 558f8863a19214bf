/*
 * Copies assignment records while a template is being built or applied. getChildren finds the flow
 * instances that hang under an assignment so the walk can descend to them. Both
 * createTemplateComponent and batchCreateOperations give the copy a new random id, rewrite its
 * work id through the shared fks map of old to new ids, and record the assignment's own old-to-new
 * pair in fks so later children can be remapped. The first returns a TemplateComponent; the second
 * queues a content provider insert instead.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AssignmentTemplateBuilder implements IfcTemplateBuilder {
    /**
     * Holds the id generated by the latest createTemplateComponent call, until clear() resets it
     * to the empty string.
     */
    private String serverId = "";


    /**
     * Selects FlowInstanceData rows whose assignment_id equals this assignment's id and returns
     * them in query order. The list is empty when no rows match.
     */
    @Override
    public List<SelmetorSerializable> getChildren(SelmetorSerializable item,ContentResolver cr) {
        List<SelmetorSerializable> children = new ArrayList<SelmetorSerializable>(0);
        Assignment assignment = (Assignment)item;
        FlowInstanceCursorUtil fcu = FlowInstanceCursorUtil.getInstance();
        String selection = BaseCursorUtil.getWhereEqualToString("assignment_id",assignment.getAssignmentId());
        FlowInstanceData[] flowInstanceData = fcu.getItems(cr,selection);
        for(FlowInstanceData fid : flowInstanceData) {
            children.add(fid);
        }
        return children;
    }

    @Override
    public TemplateComponent createTemplateComponent(SelmetorSerializable item, HashMap<String, String> fks, String userId,ContentResolver cr) {
        Assignment assignment = ((Assignment)item);
        String originalParentServerId = assignment.getWorkId();
        // The parent work must already have been copied so that its new id is in fks. Otherwise
        // get returns null, and the copy ends up with a null work id.
        String parentServerId = fks.get(originalParentServerId);
        serverId = UUID.randomUUID().toString();
        Assignment assignmentCopy = Assignment.copy(assignment);
        assignmentCopy.setAssignmentId(serverId);
        assignmentCopy.setWorkId(parentServerId);
        assignmentCopy.setAssignedById(userId);
        assignmentCopy.setPersonId(userId);
        assignmentCopy.setSyncStatus("new");
        assignmentCopy.setStatus("new");
        // Stores the mapping from the original assignment id to the new one, so that flow
        // instances processed afterwards can find their new parent.
        fks.put(assignment.getAssignmentId(),serverId);
        TemplateComponent tc = new TemplateComponent();
        tc.setItem(assignmentCopy);
        tc.setType(Assignment.class.getCanonicalName());
        return tc;
    }

    /**
     * Returns the id from the most recent createTemplateComponent call; batchCreateOperations does
     * not change this field.
     */
    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public void clear() {
        serverId="";
    }

    @Override
    public void setTemplateId(String templateId) {

    }

    /**
     * Queues the insert instead of writing it. The row reaches the provider only when
     * BatchOperationsMap flushes, either once its list passes 50 operations or in executeAll.
     */
    @Override
    public void batchCreateOperations(HashMap<String, String> fks, TemplateComponent tc, BatchOperationsMap tco) {
        Assignment assignment = (Assignment)tc.getItem();
        String originalWorkId = assignment.getWorkId();
        // Same precondition as above: the work's new id must already be in fks, or this value is
        // null.
        String assignedWorkId = fks.get(originalWorkId);
        String serverId = UUID.randomUUID().toString();
        // The person on the new row is the current user, while assignedby, notified and status are
        // copied from the template's assignment.
        String userId = ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext());

        // This serverId is a local variable, so the field returned by getServerId is left
        // untouched here.
        fks.put(assignment.getAssignmentId(),serverId);
        Date now = new Date();
        long dateLong = now.getTime();
        ContentValues values = new ContentValues();
        values.put("personid",userId);
        values.put("assignments_workid", assignedWorkId);
        values.put("assignments_serverid", serverId);
        values.put("assignments_syncstatus", "new");
        // Timestamps are stored as the text of epoch milliseconds, and last updated and assigned
        // on share one instant.
        values.put("assignments_lastupdated", String.valueOf(dateLong));
        values.put("assignments_assignedon", String.valueOf(dateLong));
        values.put("assignments_assignedby", assignment.getAssignedById());
        values.put("assignments_notified", assignment.getNotified());
        values.put("assignments_status", assignment.getStatus());
        tco.addInsertOperation(AssignmentContentProvider.CONTENT_URI, "com.selmetor.management.providers.assignments", values);
    }
}
