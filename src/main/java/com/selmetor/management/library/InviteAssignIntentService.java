/*
 * Adds invited people to a project and assigns them work, running on the IntentService worker
 * thread. The static starter packs the project id, message, invitee ids and work ids into an
 * intent. onHandleIntent then makes sure each invitee has a participant row and a message, and
 * creates or updates one assignment for each pair of work id and invitee. After that it touches
 * the project and requests a sync. Nothing is written unless a non-empty project id and at least
 * one invitee are present.
 */
package com.selmetor.management.library;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.participant.ParticipantCreatorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class InviteAssignIntentService extends IntentService {

    /**
     * Name given to the worker thread through the IntentService constructor.
     */
    private static final String INVITE_ASSIGN_INTENT_SERVICE = "InviteAssignIntentService";

    /**
     * Extra keys that the starter method writes and onHandleIntent reads back.
     */
    private static final String KEY_ASSIGNMENT_IDS = "assignments";
    private static final String KEY_INVITED_IDS = "invitedIds";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PROJECT_ID = "projectId";

    /**
     * Each invitee string is later used both as a participant person id and as an assignment
     * person id, and assignWorkids lists the work items that every invitee receives.
     */
    public static void inviteAssignIntentService(Context context, String projectId, String message,
                                                 ArrayList<String> invitedList, String[] assignWorkids) {
        Intent intent = new Intent(context, InviteAssignIntentService.class);

        intent.putExtra(KEY_PROJECT_ID, projectId);
        intent.putStringArrayListExtra(KEY_INVITED_IDS, invitedList);
        intent.putExtra(KEY_ASSIGNMENT_IDS, assignWorkids);
        intent.putExtra(KEY_MESSAGE, message);

        context.startService(intent);
    }

    public InviteAssignIntentService() {
        super(INVITE_ASSIGN_INTENT_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String projectId = intent.getStringExtra(KEY_PROJECT_ID);
            List<String> emailList = intent.getStringArrayListExtra(KEY_INVITED_IDS);
            String[] workItems = intent.getStringArrayExtra(KEY_ASSIGNMENT_IDS);
            String message = intent.getStringExtra(KEY_MESSAGE);
            
            // A missing or empty project id or invitee list skips all of the work, including the
            // sync request and the analytics event.
            if (projectId != null && projectId.length() != 0 && 
                    emailList != null && emailList.size() != 0) {
                ContentResolver resolver = getContentResolver();

                // Runs before the assignment loop, so participant rows exist by the time any
                // assignment is written.
                handleParticipants(projectId, emailList, message, resolver);

                // Pairs every work id with every invitee: 2 work ids and 3 invitees give 6
                // lookups, each of which either updates an existing assignment or inserts a new
                // one.
                for (String workId : workItems) {
                    for (String email : emailList) {
                        Assignment assignment = new Assignment();
                        assignment.setPersonId(email);
                        assignment.setWorkId(workId);
                        assignment.setSyncStatus("new");
                        assignment.setStatus("new");

                        assignment.setAssignedOn(new Date());
                        // A random id is generated for every pair but is stored only when no
                        // matching assignment exists.
                        assignment.setAssignmentId(UUID.randomUUID().toString());
                        String currentUserId = ApplicationSettings
                                .getCurrentUserId(SelmetorApplication.getContext());
                        assignment.setAssignedById(currentUserId);
                        boolean isAssigningToSelf = currentUserId.equals(email);
                        assignment.setNotified(isAssigningToSelf ? "yes" : "no");

                        // sqlEscapeString quotes each value and doubles any embedded quotes, so
                        // the clause matches them as literals. String.valueOf turns a null value
                        // into the text null rather than failing.
                        String where = "personid=" + DatabaseUtils.sqlEscapeString(String.valueOf(email))
                                + " AND assignments_workid="
                                + DatabaseUtils.sqlEscapeString(String.valueOf(workId));
                        BaseCursorUtil<Assignment> cursorUtil = AssignmentCursorUtil.getInstance();

                        // Only the first match is used. An existing row keeps its own fields and
                        // is only flagged "update", and the freshly built assignment is discarded.
                        Assignment[] items = cursorUtil.getItems(resolver, where);
                        if (items.length > 0) {
                            items[0].setSyncStatus("update");
                            cursorUtil.updateItem(resolver, items[0], where);
                        }
                        else {
                            cursorUtil.insertItem(resolver, assignment);
                        }
                    }
                }

                // Runs once per intent, after all participant and assignment writes.
                ProjectCursorUtil projectCursorUtil = ProjectCursorUtil.getInstance();
                projectCursorUtil.touchObject(resolver, projectId);

                Synchronization.handleSyncRequest(getApplicationContext(), 300);

                SelmetorApplication.sendEvent("Assignment", "AssignmentNewCreated",
                        "New Assignment Created");
            }
        }
    }
    
    /**
     * For each invitee, looks up a participant by project id and person id. A new invitee gets a
     * participant created with "invited" and "full", plus an INVITE message. An existing
     * participant only gets a PLAIN/TEXT message with the same text.
     */
    private void handleParticipants(String projectId, List<String> emailList, String message, 
            ContentResolver resolver) {
        for (String email : emailList) {
            String where = BaseCursorUtil.getWhereEqualToAndString(
                    "participant_projectId", projectId,
                    "participant_personId", email);

            Participant[] items = ParticipantCursorUtil.getInstance()
                    .getItems(resolver, where);

            if (items.length == 0) {
                Participant newItem = ParticipantCreatorUtil.createParticipant(
                        resolver, projectId, email, "invited",
                        "full");

                ParticipantCreatorUtil.createParticipantMessage(SelmetorApplication.getContext(), newItem,
                        message, "INVITE");
            }
            else {
                ParticipantCreatorUtil.createParticipantMessage(SelmetorApplication.getContext(), items[0],
                        message, "PLAIN/TEXT");
            }
        }
    }
}
