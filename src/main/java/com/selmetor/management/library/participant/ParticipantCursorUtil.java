/*
 * Converts between Participant objects and their stored forms for BaseCursorUtil: rows of the
 * joined participant and profile query, Bundle extras, and ContentValues for writes. One instance
 * is created on first use and shared.
 */
package com.selmetor.management.library.participant;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.profile.ProfileCursorUtil;

import java.util.Date;

public final class ParticipantCursorUtil extends BaseCursorUtil<Participant> {

	private static ParticipantCursorUtil util;
	
	/**
	 * Reads the profile columns from the same joined cursor row.
	 */
	private static ProfileCursorUtil profileUtil = ProfileCursorUtil.getInstance();
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static BaseCursorUtil<Participant> getInstance() {
		if (util == null) {
			util = new ParticipantCursorUtil();
		}
		return util;
	}
	
	@Override
	public Participant[] getArrayOfCount(int count) {
		return new Participant[count];
	}

	@Override
	public Participant getNext(Cursor cursor) {
		
		Participant item = new Participant();
		// Column 0 is read as the local row id, so the projection must start with _id.
		item.setId(cursor.getLong(0));
		item.setDateJoined(getDate(cursor, ParticipantContentProvider.KEY_DATEJOINED));
		item.setParticipantId(getString(cursor, ParticipantContentProvider.KEY_SERVERID));
		item.setPersonId(getString(cursor, ParticipantContentProvider.KEY_PERSONID));
		item.setProjectId(getString(cursor, ParticipantContentProvider.KEY_PROJECTID));
		item.setStatus(getString(cursor, ParticipantContentProvider.KEY_STATUS));
		item.setSyncStatus(getString(cursor, ParticipantContentProvider.KEY_SYNCSTATUS));
		item.setRights(getString(cursor, ParticipantContentProvider.KEY_RIGHTS));
		// the cursor is joined with the profile table
		Profile profile = profileUtil.getNext(cursor);
		// A profile is attached only when it has a non-empty name. With no matching profile row
		// the join leaves the name null, and the participant's profile is not set here.
		if (!TextUtils.isEmpty(profile.getName())) {
			item.setProfile(profile);
		}
		return item;
	}
	
	@Override
	public Participant extractFromBundle(Bundle extras,
			Participant toExtractTo) {
		toExtractTo.setId(extras.getLong(ParticipantContentProvider.KEY_ID));
		// A missing join date key yields 0, which gives a Date at the epoch.
		toExtractTo.setDateJoined(new Date(extras.getLong(ParticipantContentProvider.KEY_DATEJOINED)));
		toExtractTo.setParticipantId(extras.getString(ParticipantContentProvider.KEY_SERVERID));
		toExtractTo.setPersonId(extras.getString(ParticipantContentProvider.KEY_PERSONID));
		toExtractTo.setProjectId(extras.getString(ParticipantContentProvider.KEY_PROJECTID));
		toExtractTo.setStatus(extras.getString(ParticipantContentProvider.KEY_STATUS));
		toExtractTo.setSyncStatus(extras.getString(ParticipantContentProvider.KEY_SYNCSTATUS));
		toExtractTo.setRights(extras.getString(ParticipantContentProvider.KEY_RIGHTS));
		return toExtractTo;
	}

	@Override
	public ContentValues getContentValues(Participant projectTask) {
		ContentValues values = new ContentValues();
	
		values.put(ParticipantContentProvider.KEY_PERSONID, projectTask.getPersonId());
		values.put(ParticipantContentProvider.KEY_PROJECTID, projectTask.getProjectId());
		values.put(ParticipantContentProvider.KEY_SERVERID, projectTask.getParticipantId());
		values.put(ParticipantContentProvider.KEY_STATUS, projectTask.getStatus());
		values.put(ParticipantContentProvider.KEY_SYNCSTATUS, projectTask.getSyncStatus());
		values.put(ParticipantContentProvider.KEY_DATEJOINED, projectTask.getDateJoined().getTime());
		values.put(ParticipantContentProvider.KEY_RIGHTS, projectTask.getRights());
		return values;
	}

	@Override
	public Uri getDefaultContentUri() {
		return ParticipantContentProvider.CONTENT_URI;
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private ParticipantCursorUtil(){
		
	}
}
