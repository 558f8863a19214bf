/*
 * Looks up and creates participant rows and composes the invite or assignment message sent to a
 * participant, storing each new record locally with sync status "new". Lookups go through the
 * cursor utilities, with where clauses built from MessageFormat templates and escaped values.
 * createParticipantMessage reads the sender's profile, the project and the participant's profile
 * to fill in the message text.
 */
package com.selmetor.management.library.participant;

import android.content.ContentResolver;
import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.msg.MessageCursorUtil;
import com.selmetor.management.library.profile.ProfileCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

public class ParticipantCreatorUtil {
	
	private final static String EMAIL_DELIM = "@";
	/**
	 * Templates for "column=value" filters; the values are passed through quote first.
	 */
	private final static String WHERE = "{0}={1}";
	private final static String WHERE_AND = "{0}={1} AND {2}={3}";

	/**
	 * sqlEscapeString wraps the value in single quotes and doubles inner quotes, e.g. it's becomes
	 * 'it''s'. String.valueOf turns null into the text 'null', not SQL NULL.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	// returns the participant of the given person in the given project, or null if there is none
	public static Participant findParticipant(ContentResolver contentResolver, 
			String projectId, String personId) {
		
		final String where = MessageFormat.format(WHERE_AND, 
				ParticipantContentProvider.KEY_PROJECTID, 
				quote(projectId),
				ParticipantContentProvider.KEY_PERSONID, 
				quote(personId)
				);
		
		BaseCursorUtil<Participant> instance = ParticipantCursorUtil.getInstance();
		Participant[] items = instance.getItems(contentResolver, where);
		// When several rows match, only the first is returned.
		Participant participant = items.length > 0 ? items[0] : null;
		return participant;
	}
	
	
	/**
	 * Gives the participant a random UUID as its server id and sync status "new", inserts it, and
	 * returns the same object. The join date is not set here.
	 */
	public static Participant createParticipant(ContentResolver contentResolver, 
			String projectId, String personId, String participantStatus, String rights) {
			
		Participant participant = new Participant();
		participant.setPersonId(personId);
		participant.setProjectId(projectId);
		UUID uuid = UUID.randomUUID();
		participant.setParticipantId(uuid.toString());
		participant.setStatus(participantStatus);
		participant.setSyncStatus("new");
		participant.setRights(rights);
		BaseCursorUtil<Participant> instance = ParticipantCursorUtil.getInstance();
		instance.insertItem(contentResolver, participant);
		return participant;
	}
	


	
	//assumes a participant is already created
	public static Message createNewParticipantInviteMessage(Context context, Participant participant,String customMsg) {
		return createParticipantMessage(context, participant,customMsg, "INVITE");

	}
	
	/**
	 * The sender name comes from the current user's profile, falling back to the user id. The
	 * project name comes from the first project with the participant's project id, so that project
	 * must exist locally.
	 */
	public static Message createParticipantMessage(Context context, Participant participant, String customMsg, String msgType) {
		Message message = new Message();
		UUID uuid = UUID.randomUUID();
		message.setMessageId(uuid.toString());
		
		String senderId = ApplicationSettings.getCurrentUserId(context);
		String projectId = participant.getProjectId();
		String personId = participant.getPersonId();
		ContentResolver contentResolver = context.getContentResolver();
		String senderName = getNameForPersonId(senderId, contentResolver);

		ProjectCursorUtil instance = ProjectCursorUtil.getInstance();		
		final String where = MessageFormat.format(WHERE, 
				"projects_serverId", 
				quote(projectId));
		Project[] projects = instance.getItems(context.getContentResolver(), where);

		Profile profile = participant.getProfile();
		String receiverName = null;
		if (profile == null || TextUtils.isEmpty(profile.getName())) {
			int indexOf = personId.indexOf(EMAIL_DELIM);
			receiverName = personId.substring(0, indexOf).toUpperCase(Locale.getDefault());
		} else {
			receiverName = profile.getName();
		}
		String projectName = projects[0].getName();
		String body =  customMsg;
		// Only null selects the default body; an empty custom message is kept as is.
		if (customMsg == null ) {
			body = context.getString(R.string.invited_body_content, 
					receiverName, projectName, senderName);
		}
		
		String subject;
		// "INVITE" gets the invite subject; any other type uses the assignment subject.
		if ("INVITE".equals(msgType)) {
			subject = context.getString(R.string.invited_subject_content, 
					senderName, projectName);
		} else {
			subject = context.getString(R.string.assign_subject_content, 
					senderName, projectName);
		}
		

		message.setSubject(subject);
		message.setSyncStatus("new");

		message.setType(msgType);
		message.setState("unread");
		message.setBody(body);

		// The participant's person id is the only recipient.
		String[] recipientIds = new String[] {participant.getPersonId() };
		message.setRecipientIds(recipientIds);
		message.setSender(senderId);
		// The extra data carries the participant id, linking the message to the participant row.
		message.setExtraData(participant.getParticipantId());
		MessageCursorUtil.getInstance().insertItem(context.getContentResolver(), message);
		
		return message;
	}

	/**
	 * Returns the name on the first profile whose server id matches, which may itself be null, or
	 * the person id when no profile row exists.
	 */
	public static String getNameForPersonId(String personId, ContentResolver contentResolver) {
		String name = personId;
		
		final String where = MessageFormat.format(WHERE, 
				"profile_serverId", 
				quote(personId)
				);
		
		BaseCursorUtil<Profile> instance = ProfileCursorUtil.getInstance();
		Profile[] items = instance.getItems(contentResolver, where);
		if (items.length > 0) {		
			name = items[0].getName();
		}
		return name;
	}
}
