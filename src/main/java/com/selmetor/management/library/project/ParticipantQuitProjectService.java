/*
 * Runs on the IntentService worker thread and removes the current user from one project on this
 * device. It first loads the project rows whose server id matches the projectId extra. If the
 * sendNote extra is true, it inserts a plain-text message to the project's participants with full
 * rights. It then deletes the project, its work, its files and its participants. The message is
 * built before any deletion, because its subject reads the loaded project's name and its
 * recipients are read from participant rows that the last step removes.
 */
package com.selmetor.management.library.project;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.ParticipantDeleteItemService;
import com.selmetor.management.library.ProjectDeleteItemService;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.msg.MessageCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.util.Date;
import java.util.UUID;

public class ParticipantQuitProjectService extends IntentService
{
	/**
	 * Name of the worker thread, passed to the IntentService constructor.
	 */
	private static final String PARTICIPANT_QUIT_SERVICE = "ParticipantQuitService";
	/**
	 * Intent extra keys that callers must set. Bundle.getBoolean returns false for a missing
	 * sendNote, so no message is written unless the caller sets it to true.
	 */
	public static final String KEY_PROJ_ID = "projectId";
	public static final String KEY_MSG_NOTE = "msgNote";
	public static final String KEY_SEND_NOTE = "sendNote";

	public ParticipantQuitProjectService()
	{
		super(PARTICIPANT_QUIT_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		final String projectId = extras.getString(KEY_PROJ_ID);
		String msgNote = extras.getString(KEY_MSG_NOTE);
		boolean sendNote = extras.getBoolean(KEY_SEND_NOTE);

		ProjectCursorUtil util = ProjectCursorUtil.getInstance();
		ContentResolver resolver = this.getContentResolver();
		// Matches on the server id column, not the local _id, so projectId must be the server-side
		// id.
		String dbQuery = BaseCursorUtil.getWhereEqualToString(ProjectContentProvider.KEY_SERVERID, projectId);
		// Only projects[0] is used below without a length check, so the caller must pass an id
		// that has a local row.
		Project[] projects = util.getItems(resolver, dbQuery);

		if(sendNote)
		{
			final String fullUserId = ApplicationSettings.getCurrentUserId(this.getApplicationContext());
			Message msg = new Message();
					
			// A random UUID gives the message its own id. The message is stored with sync status
			// "new" and state "unread".
			msg.setMessageId(UUID.randomUUID().toString());
			msg.setSyncStatus("new");
			msg.setType("PLAIN/TEXT");
			msg.setState("unread");
			msg.setSubject("Leaving project " + projects[0].getName());
			msg.setBody(msgNote);
			// The array holds one entry per full-rights participant and is never null. It can be
			// empty when no participant matches.
			String[] recipients = getRecipientsForAction(projectId);
			msg.setRecipientIds(recipients);
			msg.setSender(fullUserId);
			
			MessageCursorUtil utilM = MessageCursorUtil.getInstance();
			utilM.insertItem(this.getContentResolver(), msg);
		}		
		
		
		// Project, work and files are deleted before the participant rows. Each of these calls is
		// keyed by the project or its id, not by the participants.
		ProjectDeleteItemService.deleteProject(util, resolver, projects[0], true);
		ProjectDeleteItemService.deleteWork(resolver, projectId, true);
		ProjectDeleteItemService.deleteFiles(resolver, projectId);
		deleteParticipantsOnDevice(resolver, projectId);
	}

	/**
	 * Builds the recipient list from participants of the project whose rights column equals
	 * "full", taking each one's person id. For example, two matching participants give a
	 * two-element array of their person ids.
	 */
	private String[] getRecipientsForAction(final String projectId)
	{
		String dbQuery = BaseCursorUtil.getWhereEqualToAndString("participant_projectId", 
				projectId, "participant_rights", "full");
		Participant[] participants = ParticipantCursorUtil.getInstance().getItems(this.getContentResolver(), dbQuery);
		
		String[] ids;
		
		// Null and empty query results both become a zero-length array, so callers can iterate
		// without a null check.
		if(participants == null || participants.length == 0)
		{
			ids = new String[0];
		}
		else
		{
			ids = new String[participants.length];
			for(int i = 0; i < participants.length; i++)
			{
				ids[i] = participants[i].getPersonId();
			}
		}
		
		return ids;
	}

	/**
	 * Handles each participant of the project in one of two ways. The current user's own row is
	 * not removed: it is marked "delete", its last update is set to now, and it is updated in
	 * place by participant server id. Every other participant is deleted completely, together with
	 * its assignments and work, through ParticipantDeleteItemService.
	 */
	public void deleteParticipantsOnDevice(ContentResolver resolver, String projectId)
	{
		String dbQuery = BaseCursorUtil.getWhereEqualToString("participant_projectId",
				projectId);
		BaseCursorUtil<Participant> util = ParticipantCursorUtil.getInstance();

		BaseCursorUtil<Assignment> assignmentUtil = AssignmentCursorUtil.getInstance();
		WorkCursorUtil workUtil = WorkCursorUtil.getInstance();
		
		Participant[] participants = util.getItems(resolver, dbQuery);
		
		final String userId = ApplicationSettings.getCurrentUserId(getApplicationContext()); 
		for(Participant participant : participants)
		{
			// The comparison is called on userId, so the settings must return a non-null current
			// user id.
			if(userId.equals(participant.getPersonId()))
			{
				participant.setSyncStatus("delete");
				participant.setLastUpdate(new Date());

				// Reuses dbQuery to target only this participant's row by its server id, not every
				// row of the project.
				dbQuery = BaseCursorUtil.getWhereEqualToString("participant_serverId", participant.getParticipantId());
				util.updateItem(resolver, participant, dbQuery);
			}
			else
			{
				ParticipantDeleteItemService.deleteItemCompletely(util, resolver , participant, true, 
						assignmentUtil, workUtil );
			}
		}
	}
}
