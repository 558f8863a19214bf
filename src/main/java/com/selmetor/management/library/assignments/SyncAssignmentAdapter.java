/*
 * Supplies the assignment-specific steps of NewResourceThreadedSyncAdapter. These are queries for
 * rows by sync status ('new', 'update', 'delete'), insert-or-update by server id, status writes,
 * and removal. Every local lookup goes through getLocalAssignments, which queries
 * AssignmentContentProvider and converts the rows with AssignmentCursorUtil. claimResources
 * replaces the literal person "you" with the account name and writes the changed rows back.
 */
package com.selmetor.management.library.assignments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.AssignmentDeleteItemsService;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.content.BaseCursorUtil;

/**
 * Syncs assignments between the content provider and the server. Rows are matched on
 * assignments_serverid, passed as a selection argument.
 */
public class SyncAssignmentAdapter extends NewResourceThreadedSyncAdapter<Assignment> {
    /**
     * The selection used for every lookup by server id. The id is passed as a bound argument and
     * is never concatenated into the SQL.
     */
    private static final String WHERE_SERVERID = "assignments.assignments_serverid=?";

    public SyncAssignmentAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public Class<Assignment[]> getResponseType() {
        return Assignment[].class;
    }

    @Override
    public void claimResources(Assignment[] resources, String name) {
        ContentResolver resolver = getContext().getContentResolver();
        // Each assignment is written at most once, even when both fields held "you". Assignments
        // where neither field matched are not written.
        for (Assignment assignment : resources) {
            boolean claimed = false;
            if ("you".equals(assignment.getPersonId())) {
                assignment.setPersonId(name);
                claimed = true;
            }
            if ("you".equals(assignment.getAssignedById())) {
                assignment.setAssignedById(name);
                claimed = true;
            }
            if (claimed) {
                // Matches the row by its local _id, not by its server id.
                resolver.update(AssignmentContentProvider.CONTENT_URI, AssignmentCursorUtil.getInstance().getContentValues(assignment),
                        "_id=?", new String[] { String.valueOf(assignment.getId()) });
            }
        }
    }

    @Override
    public Assignment[] getLocalDirtyResources() {
        return getLocalAssignments("assignments.assignments_syncstatus='update'", null);
    }

    @Override
    public Assignment[] getLocalNewResources() {
        return getLocalAssignments("assignments.assignments_syncstatus='new'", null);
    }

    @Override
    public Assignment[] getDeletedResources() {
        return getLocalAssignments("assignments.assignments_syncstatus='delete'", null);
    }

    /**
     * The cursor is closed only after extractArrayFromCursor has read all of its rows.
     */
    private Assignment[] getLocalAssignments(String where, String[] whereArgs) {
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = cr.query(AssignmentContentProvider.CONTENT_URI, null, where, whereArgs, null);
        Assignment[] assignments = AssignmentCursorUtil.getInstance().extractArrayFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return assignments;
    }

    @Override
    public void updateOrInsertResource(Assignment resource, ContentResolver resolver) {
        String assignmentId = resource.getAssignmentId();
        // A resource with a null or empty server id is skipped: it is neither inserted nor
        // updated.
        if (!TextUtils.isEmpty(assignmentId)) {
            ContentValues values = AssignmentCursorUtil.getInstance().getContentValues(resource);
            String[] whereArgs = new String[] { assignmentId };
            // Inserts when no local row has this server id; otherwise updates every row that has
            // it.
            if (getLocalAssignments(WHERE_SERVERID, whereArgs).length < 1) {
                resolver.insert(AssignmentContentProvider.CONTENT_URI, values);
            } else {
                resolver.update(AssignmentContentProvider.CONTENT_URI, values, AssignmentContentProvider.KEY_SERVERID + "=?", whereArgs);
            }
        }
    }

    @Override
    public void updateResourceStatusInDb(Assignment resource, String status, ContentResolver resolver) {
        String[] whereArgs = new String[] { String.valueOf(resource.getAssignmentId()) };
        // Only the first matching row's current status is checked.
        Assignment[] items = getLocalAssignments(WHERE_SERVERID, whereArgs);
        // A row already marked for deletion keeps that status, so a sync cannot bring it back.
        if (items.length > 0 && "marked_for_deletion".equals(items[0].getSyncStatus())) {
            status = "marked_for_deletion";
        }
        // Sets the status on the passed resource itself, so the caller sees the final status,
        // including the kept "marked_for_deletion".
        resource.setSyncStatus(status);
        ContentValues values = AssignmentCursorUtil.getInstance().getContentValues(resource);
        resolver.update(AssignmentContentProvider.CONTENT_URI, values, AssignmentContentProvider.KEY_SERVERID + "=?", whereArgs);
    }

    @Override
    public String getResourceId(Assignment resource) {
        return resource.getAssignmentId();
    }

    @Override
    public String getResourcesUrl() {
        return "";
    }

    @Override
    public String getRemoteSyncResourcesUrl(String status) {
        return "";
    }

    @Override
    public String[] getDeletedResourcesId() {
        // The ids come from the same 'delete' status query that getDeletedResources runs.
        return getArrayOfIDs(getDeletedResources());
    }

    @Override
    public void removeResource(String id, ContentResolver contentResolver) {
        // When no local row has this server id, nothing happens. Otherwise every matching row is
        // passed to AssignmentDeleteItemsService.setDeleteStatus.
        Assignment[] items = getLocalAssignments(WHERE_SERVERID, new String[] { String.valueOf(id) });
        if (items.length != 0) {
            BaseCursorUtil<Assignment> instance = AssignmentCursorUtil.getInstance();
            AssignmentDeleteItemsService.setDeleteStatus(contentResolver, instance, items, true);
        }
    }
}
