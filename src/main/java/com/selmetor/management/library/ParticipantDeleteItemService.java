/*
 * IntentService that removes participants flagged for deletion, together with their assignments in
 * every work of the participant's project. onHandleIntent selects participants whose
 * participant_syncStatus is "marked_for_deletion" or "just_delete" and passes them to
 * setDeleteStatus with deleteFromLocal false. Other callers can use the static helpers directly
 * and force local deletion. Each participant row is either deleted or rewritten with sync status
 * "delete". Its assignments are then handed to AssignmentDeleteItemsService.setDeleteStatus with
 * the same flag.
 */
package com.selmetor.management.library;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.participant.ParticipantContentProvider;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.text.MessageFormat;

public class ParticipantDeleteItemService extends IntentService {

    private static final String SERVICE_NAME = "ParticipantDeleteService";
    /**
     * Values placed into WHERE and WHERE_AND are escaped with quote before formatting.
     */
    private static final String WHERE = "{0} = {1}";
    private static final String WHERE_AND = "{0} ={1} AND  {2} ={3}";
    /**
     * In MessageFormat, doubled single quotes produce a literal quote: formatting with ("c", "a",
     * "b") gives "c IN ('a', 'b')".
     */
    private static final String WHERE_IN = "{0} IN (''{1}'', ''{2}'')";


    public ParticipantDeleteItemService() {
        super(SERVICE_NAME);
    }
    public ParticipantDeleteItemService(String name) {
        super(name);
    }

    /**
     * String.valueOf turns null into "null" before escaping, and embedded quotes are doubled:
     * O'Brien becomes 'O''Brien'.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String where = MessageFormat.format(WHERE_IN, "participant_syncStatus", "marked_for_deletion", "just_delete");
        BaseCursorUtil<Participant> instance = ParticipantCursorUtil.getInstance();
        ContentResolver contentResolver = getContentResolver();
        Participant[] participants = instance.getItems(contentResolver, where);
        setDeleteStatus(instance, participants, contentResolver, false);
    }

    public static void setDeleteStatus(BaseCursorUtil<Participant> instance, Participant[] participants, ContentResolver contentResolver, boolean deleteFromLocal) {
        BaseCursorUtil<Assignment> assignmentInstance = AssignmentCursorUtil.getInstance();
        WorkCursorUtil workCursorUtil = WorkCursorUtil.getInstance();
        for(Participant participant: participants) {
            deleteItemCompletely(instance, contentResolver, participant, deleteFromLocal, assignmentInstance, workCursorUtil);
        }
    }

    /**
     * Handles the participant row first, then finds every work of the participant's project and,
     * in each work, the assignments whose personid matches this participant.
     */
    public static void deleteItemCompletely(BaseCursorUtil<Participant> instance, ContentResolver contentResolver, Participant participant, boolean deleteFromLocal, BaseCursorUtil<Assignment> assignmentInstance, WorkCursorUtil workCursorUtil) {
        deleteItem(instance, contentResolver, deleteFromLocal, participant);

        String where = MessageFormat.format(WHERE, "work_projectId", quote(participant.getProjectId()));
        Work[] works = workCursorUtil.getItems(contentResolver, where);

        //Delete the participant's assignments in each work of the project
        for(Work work : works) {
            where = MessageFormat.format(WHERE_AND, "assignments_workid", quote(work.getWorkId()), "personid", quote(participant.getPersonId()));
            Assignment[] assignments = assignmentInstance.getItems(contentResolver, where);
            AssignmentDeleteItemsService.setDeleteStatus(contentResolver, assignmentInstance, assignments, deleteFromLocal);
        }
    }

    /**
     * Deletes the row outright when forced, when the status is "just_delete", or when it is "new".
     * Otherwise it only updates the row.
     */
    public static void deleteItem(BaseCursorUtil<Participant> instance, ContentResolver contentResolver, boolean deleteFromLocal, Participant participant) {
        String syncStatus = participant.getSyncStatus();
        boolean deleteActual = (deleteFromLocal || "just_delete".equals(syncStatus) || "new".equals(syncStatus));
        String participantId = participant.getParticipantId();
        // Set before the update so the rewritten row carries "delete"; the passed object is
        // changed in both branches.
        participant.setSyncStatus("delete");
        String where = MessageFormat.format(WHERE, "participant_serverId", quote(participantId));

        if(deleteActual) {
            contentResolver.delete(ParticipantContentProvider.CONTENT_URI, where, null);
        } else {
            instance.updateItem(contentResolver, participant, where);
        }

    }


}
