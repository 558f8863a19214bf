/*
 * Synchronizes template rows in the local template table through the threaded sync adapter base
 * class. Local rows are picked by their sync status column: 'new', 'update' and 'delete' select
 * new, dirty and deleted templates. Incoming templates are matched to local rows by server id and
 * inserted or updated; status writes keep a local marked_for_deletion state; and a remote removal
 * goes through TemplateDeleteItemService instead of deleting rows here. Both URL getters return
 * empty strings.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.content.BaseCursorUtil;

public class SyncTemplateAdapter extends NewResourceThreadedSyncAdapter<Template> {
    /**
     * Raw SQL conditions on the sync status column, used by getLocalTemplates.
     */
    private static final String WHERE_NEW = TemplateContentProvider.KEY_SYNC_STATE + "='new'";
    private static final String WHERE_UPDATE = TemplateContentProvider.KEY_SYNC_STATE + "='update'";

    public SyncTemplateAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public Class<Template[]> getResponseType() {
        return Template[].class;
    }

    @Override
    public void claimResources(Template[] newResources, String currentUserId) {
        final ContentResolver cr = getContext().getContentResolver();
        final BaseCursorUtil<Template> cursorUtil = TemplateCursorUtil.getInstance();

        for (Template p : newResources) {
            // Templates whose creator is the literal "you" get the current user id and are saved
            // by local row id; other templates are left alone.
            if (p.getCreatedBy().equals("you")) {
                p.setCreatedBy(currentUserId);
                cursorUtil.updateItem(cr, p, "_id=" + p.getId());
            }
        }
    }

    @Override
    public Template[] getLocalDirtyResources() {
        return getLocalTemplates(WHERE_UPDATE);
    }

    @Override
    public Template[] getLocalNewResources() {
        return getLocalTemplates(WHERE_NEW);
    }

    private Template[] getLocalTemplates(String where) {
        final ContentResolver cr = getContext().getContentResolver();
        final BaseCursorUtil<Template> cursorUtil = TemplateCursorUtil.getInstance();
        final Template[] templates = cursorUtil.getItems(cr, where);
        return templates;
    }

    @Override
    public void updateOrInsertResource(Template resource, ContentResolver cr) {
        final BaseCursorUtil<Template> cursorUtil = TemplateCursorUtil.getInstance();

        String id = resource.getTemplateId();
        // A resource with an empty or null server id is skipped, neither inserted nor updated.
        if (!TextUtils.isEmpty(id)) {
            String where = BaseCursorUtil.getWhereEqualToString(
                    TemplateContentProvider.KEY_SERVERID, id);
            Template[] items = cursorUtil.getItems(cr, where);
            // No row with this server id means insert; otherwise every row with that server id is
            // updated.
            if (items.length == 0)
                cursorUtil.insertItem(cr, resource);
            else {
                cursorUtil.updateItem(cr, resource, where);
            }
        }
    }

    @Override
    public void updateResourceStatusInDb(Template resource, String status, ContentResolver contentResolver) {
        // Rows are found by server id, so the status lands on the local row matching the remote
        // template.
        String where = BaseCursorUtil.getWhereEqualToString(
                TemplateContentProvider.KEY_SERVERID, resource.getTemplateId());

        TemplateCursorUtil cursorUtil = TemplateCursorUtil.getInstance();

        // Check the database status of the template in question
        boolean underDeletionStatus = isMarkedToBeDeleted(contentResolver, cursorUtil, where);

        // keep the marked for deletion status, otherwise set as dictated by processing.
        status = underDeletionStatus ? "marked_for_deletion" : status;

        // set the status of the resource
        resource.setSyncStatus(status);

        // perform the update
        cursorUtil.updateItem(contentResolver, resource, where);
    }

    /**
     * Only the first row matching the condition is checked; with no matching row the result is
     * false.
     */
    private boolean isMarkedToBeDeleted(ContentResolver contentResolver, TemplateCursorUtil cursorUtil, String where) {

        boolean underDeletionStatus = false;
        Template[] qArray = cursorUtil.getItems(contentResolver, where);
        // the template exists in our local db, check for the marked for deletion status
        if (qArray.length > 0)
            underDeletionStatus = qArray[0].getSyncStatus().equals("marked_for_deletion");
        return underDeletionStatus;
    }

    @Override
    public String getResourceId(Template resource) {
        return resource.getTemplateId();
    }

    @Override
    public String getResourcesUrl() {
        return "";
    }

    @Override
    public String[] getDeletedResourcesId() {
        final Template[] projects = getDeletedResources();
        // Turns the rows whose status is 'delete' into an array of ids via the base class helper.
        return getArrayOfIDs(projects);
    }

    @Override
    public Template[] getDeletedResources() {
        final String where = BaseCursorUtil.getWhereEqualToString(TemplateContentProvider.KEY_SYNC_STATE,
                "delete");
        final ContentResolver cr = getContext().getContentResolver();
        final BaseCursorUtil<Template> cursorUtil = TemplateCursorUtil.getInstance();
        final Template[] deletedProjects = cursorUtil.getItems(cr, where);

        return deletedProjects;

    }

    @Override
    public String getRemoteSyncResourcesUrl(String status) {
        return "";
    }

    @Override
    public void removeResource(String id, ContentResolver contentResolver) {
        final TemplateCursorUtil cursorUtil = TemplateCursorUtil.getInstance();

        String where = BaseCursorUtil.getWhereEqualToString(
                TemplateContentProvider.KEY_SERVERID, id);

        Template[] items = cursorUtil.getItems(contentResolver, where);

        // With no local row for this server id nothing happens; otherwise all matching rows are
        // passed to the delete service.
        if (items.length != 0) {
            TemplateDeleteItemService.setDeleteStatus(cursorUtil, items, contentResolver, true);
        }
    }
}
