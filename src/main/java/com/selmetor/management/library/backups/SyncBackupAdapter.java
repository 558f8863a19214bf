/*
 * Syncs backup records between the local content provider and the server by implementing the hooks
 * that the generic threaded sync adapter calls. Local rows are selected by their backup_status
 * value ("new", "update", "delete"), and server records are matched to local rows through
 * backup_serverId. Status writes keep a pending "marked_for_deletion" state rather than
 * overwriting it, and rows owned by the literal user id "you" are reassigned to the real user when
 * resources are claimed.
 */
package com.selmetor.management.library.backups;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.content.BaseCursorUtil;

/**
 * Backup data sync adapter
 */
public class SyncBackupAdapter extends NewResourceThreadedSyncAdapter<Backup> {
    /**
     * Selection for locally edited rows; getLocalDirtyResources passes it to getLocalBackups.
     */
    public static final String WHERE_UPDATE = BaseCursorUtil.getWhereEqualToString("backup_status", "update");
    /**
     * Selection for rows created locally and not yet sent; getLocalNewResources passes it to
     * getLocalBackups.
     */
    public static final String WHERE_LOCAL_NEW = BaseCursorUtil.getWhereEqualToString("backup_status", "new");

    public SyncBackupAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public Class<Backup[]> getResponseType() {
        return Backup[].class;
    }

    @Override
    public void claimResources(Backup[] backups, String userId) {
        ContentResolver resolver = getContext().getContentResolver();
        BackupCursorUtil cursorUtil = BackupCursorUtil.getInstance();
        // Only backups whose user id is exactly "you" are rewritten, each saved by its local _id;
        // others are left unchanged.
        for (Backup backup : backups) {
            boolean wasYou = backup.getUserId().equals("you");
            if (wasYou) {
                backup.setUserId(userId);
                cursorUtil.updateItem(resolver, backup, "_id=" + backup.getId());
            }
        }
    }

    @Override
    public Backup[] getLocalDirtyResources() {
        return getLocalBackups(WHERE_UPDATE);
    }

    @Override
    public Backup[] getLocalNewResources() {
        return getLocalBackups(WHERE_LOCAL_NEW);
    }

    private Backup[] getLocalBackups(String where) {
        ContentResolver cr = getContext().getContentResolver();
        BackupCursorUtil cursorUtil = BackupCursorUtil.getInstance();
        return cursorUtil.getItems(cr, where);
    }

    @Override
    public void updateOrInsertResource(Backup resource, ContentResolver contentResolver) {
        String backupId = resource.getBackupId();
        // A resource with no server id cannot be matched to a local row, so it is skipped and
        // neither inserted nor updated.
        if (!TextUtils.isEmpty(backupId)) {

            String where = BaseCursorUtil.getWhereEqualToString("backup_serverId", backupId);
            BackupCursorUtil cursorUtil = BackupCursorUtil.getInstance();
            Backup[] localItems = cursorUtil.getItems(contentResolver, where);
            // No local row with this server id means the server record is new here, so it is
            // inserted; otherwise the matching rows are overwritten.
            if (localItems.length < 1) {
                cursorUtil.insertItem(contentResolver, resource);
            } else {
                cursorUtil.updateItem(contentResolver, resource, where);
            }
        }
    }

    @Override
    public void updateResourceStatusInDb(Backup resource, String status, ContentResolver contentResolver) {
        String backupId = resource.getBackupId();
        if (!TextUtils.isEmpty(backupId)) {

            BackupCursorUtil cursorUtil = BackupCursorUtil.getInstance();

            String where = BaseCursorUtil.getWhereEqualToString("backup_serverId", backupId);
            // A deletion mark is checked before the write so that a later status update cannot
            // clear a deletion still waiting to be synced.
            boolean marked_for_deletion = isMarkedToBeDeleted(contentResolver, cursorUtil, where);

            resource.setSyncStatus(marked_for_deletion ? "marked_for_deletion" : status);
            cursorUtil.updateItem(contentResolver, resource, where);
        }
    }

    /**
     * Reads only the first row matching the selection, so the result is false when no row exists
     * and ignores any further duplicates.
     */
    private boolean isMarkedToBeDeleted(ContentResolver contentResolver, BackupCursorUtil cursorUtil, String where) {
        boolean markedForDeletion = false;
        Backup[] local_customers = cursorUtil.getItems(contentResolver, where);

        if (local_customers.length > 0) {
            markedForDeletion = local_customers[0].getSyncStatus().equals("marked_for_deletion");
        }
        return markedForDeletion;
    }

    @Override
    public String getResourceId(Backup resource) {
        return resource.getBackupId();
    }

    @Override
    public String getResourcesUrl() {
        return null;
    }

    @Override
    public String[] getDeletedResourcesId() {
        return getArrayOfIDs(getDeletedResources());
    }

    @Override
    public Backup[] getDeletedResources() {
        BackupCursorUtil cursorUtils = BackupCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("backup_status", "delete");
        // Queries through the application context's resolver rather than the adapter's own
        // context.
        return cursorUtils.getItems(SelmetorApplication.getContext().getContentResolver(), where);
    }

    @Override
    public String getRemoteSyncResourcesUrl(String userId) {
        return null;
    }

    @Override
    public void removeResource(String resourceServerId, ContentResolver contentResolver) {
        BackupCursorUtil cursorUtils = BackupCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("backup_serverId", resourceServerId);
        Backup[] deleted_customers = cursorUtils.getItems(contentResolver, where);
        // An unknown server id matches no row and makes this a no-op.
        if (deleted_customers.length != 0) {
            BackupDeleteItemService.setDeleteStatus(cursorUtils, deleted_customers, contentResolver, true);
        }
    }

}
