/*
 * Syncs local participant rows with a server through the inherited threaded sync adapter,
 * supplying the participant-specific queries and writes. Local rows are selected by sync status:
 * new, partial or update, and delete. Server results are upserted by server id, and status updates
 * keep a row that is already marked for deletion in that state. Removal either flags matching rows
 * through ParticipantDeleteItemService or deletes the first duplicate.
 */
package com.selmetor.management.library.participant;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.ParticipantDeleteItemService;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.text.MessageFormat;

public class SyncParticipantAdapter extends NewResourceThreadedSyncAdapter<Participant> {
    private static final String REST_PARTICIPANTS = "/rest/participants";
    
    public SyncParticipantAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }
    
    @Override
    public Class<Participant[]> getResponseType() {
        return Participant[].class;
    }
    
    @Override
    public void claimResources(Participant[] newResources, String name) {
        ContentResolver resolver = getContext().getContentResolver();
        for (Participant participant : newResources) {
            // Participants whose person id is the placeholder "you" get the supplied name as
            // person id, and each one is saved back by its local _id.
            if (participant.getPersonId().equals("you")) {
                participant.setPersonId(name);
                ParticipantCursorUtil.getInstance().updateItem(resolver, participant, "_id=" + participant.getId());
            }
        }
    }
    
    @Override
    public Participant[] getLocalDirtyResources() {
        // Rows edited locally, with status partial or update.
        return getLocalParticipants("participant.participant_syncStatus IN ('partial', 'update')");
    }
    
    @Override
    public Participant[] getLocalNewResources() {
        return getLocalParticipants("participant.participant_syncStatus='new'");
    }
    
    private Participant[] getLocalParticipants(String where) {
        ContentResolver cr = getContext().getContentResolver();
        // The provider query may return null, so the cursor is closed only when present; the
        // cursor util is handed it either way.
        Cursor cursor = cr.query(ParticipantContentProvider.CONTENT_URI, null, where, null, null);
        Participant[] participants = ParticipantCursorUtil.getInstance().extractArrayFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return participants;
    }
    
    // doubles quotes so a server id cannot end the SQL literal it is placed in
    private static String escapeQuotes(String value) {
        return String.valueOf(value).replace("'", "''");
    }
    
    @Override
    public void updateOrInsertResource(Participant resource, ContentResolver resolver) {
        ContentValues values = ParticipantCursorUtil.getInstance().getContentValues(resource);
        String participantId = resource.getParticipantId();
        // Resources without a server id are skipped entirely, because the match below depends on
        // that id.
        if (!TextUtils.isEmpty(participantId)) {
            String where = "participant.participant_serverId='" + escapeQuotes(participantId) + "'";
            Cursor existing = resolver.query(ParticipantContentProvider.CONTENT_URI, null, where, null, null);
            // No local row with this server id means an insert; otherwise every matching row is
            // overwritten with the server values.
            if (existing.getCount() < 1) {
                resolver.insert(ParticipantContentProvider.CONTENT_URI, values);
            } else {
                resolver.update(ParticipantContentProvider.CONTENT_URI, values, where, null);
            }
            
            if (existing != null) {
                existing.close();
            }
        }
    }
    
    @Override
    public String getResourceId(Participant resource) {
        return resource.getParticipantId();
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
        // Collects the rows marked delete and reduces them to id strings through the inherited
        // getArrayOfIDs.
        Participant[] participants = getDeletedResources();
        String[] array = getArrayOfIDs(participants);
        return array;
    }
    
    @Override
    public Participant[] getDeletedResources() {
        Cursor cursor = getCursorResourceMarkedForDeletion(ParticipantContentProvider.CONTENT_URI,
            "participant.participant_syncStatus='delete'");
        Participant[] participants = ParticipantCursorUtil.getInstance().extractArrayFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return participants;
    }
    
    
    @Override
    public void updateResourceStatusInDb(Participant resource, String status, ContentResolver resolver) {
        
        String where = "participant.participant_serverId='" + escapeQuotes(resource.getParticipantId()) + "'";
        BaseCursorUtil<Participant> instance = ParticipantCursorUtil.getInstance();
        boolean markedForDel = isMarkedToBeDeleted(resolver, instance, where);
        
        // A row already marked_for_deletion keeps that status whatever status was passed, so a
        // later sync result cannot revive it; for example, passing synced to such a row still
        // writes marked_for_deletion.
        if (markedForDel) {
            status = "marked_for_deletion";
        }
        resource.setSyncStatus(status);
        ContentValues values = instance.getContentValues(resource);
        resolver.update(ParticipantContentProvider.CONTENT_URI, values, where, null);
    }
    
    private boolean isMarkedToBeDeleted(ContentResolver resolver, BaseCursorUtil<Participant> instance, String where) {
        boolean markedForDel = false;
        Participant[] items = instance.getItems(resolver, where);
        if (items.length > 0) {
            // Only the first row matching the server id is checked.
            markedForDel = items[0].getSyncStatus().equals("marked_for_deletion");
        }
        return markedForDel;
    }
    
    @Override
    public void removeResource(String id, ContentResolver contentResolver) {
        ParticipantCursorUtil instance = (ParticipantCursorUtil)ParticipantCursorUtil.getInstance();
        Participant[] items = getItems(id, contentResolver, instance);
        
        // Every row with the server id is passed to ParticipantDeleteItemService with the delete
        // flag set; no match means nothing happens.
        if (items.length != 0) {
            boolean setForDelete = true;
            ParticipantDeleteItemService.setDeleteStatus(instance, items, contentResolver, setForDelete);
        }
    }
    
    private Participant[] getItems(String id, ContentResolver contentResolver, ParticipantCursorUtil instance) {
        // In a MessageFormat pattern a doubled quote prints one literal quote, so id abc gives
        // participant_serverId='abc'.
        String where = MessageFormat.format("{0}=''{1}''", "participant_serverId", escapeQuotes(id));
        Participant[] items = instance.getItems(contentResolver, where);
        return items;
    }
    
    @Override
    public void removeDuplicate(String id, ContentResolver resolver) {
        ParticipantCursorUtil instance = (ParticipantCursorUtil)ParticipantCursorUtil.getInstance();
        Participant[] items = getItems(id, resolver, instance);
        
        if (items.length != 0) {
            // Only the first row matching the id is deleted.
            ParticipantDeleteItemService.deleteItem(instance, resolver, true, items[0]);
        }
    }
}
