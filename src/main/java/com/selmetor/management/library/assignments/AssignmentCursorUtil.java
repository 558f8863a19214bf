/*
 * Converts between Assignment objects and rows of the assignments provider. getNext reads one row
 * of the joined query, taking the assignment columns itself and handing the same row to
 * ProfileCursorUtil for the attached Profile. extractFromBundle fills an existing Assignment from
 * Bundle entries named after the column keys. getContentValues goes the other way for inserts and
 * updates, and one shared instance is created on the first getInstance call.
 */
package com.selmetor.management.library.assignments;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.profile.ProfileCursorUtil;

import java.sql.Date;

public class AssignmentCursorUtil extends BaseCursorUtil<Assignment>{

	private static AssignmentCursorUtil util;
	/**
	 * Profile reader applied to the same cursor row in getNext.
	 */
	private static ProfileCursorUtil profileUtil = ProfileCursorUtil.getInstance();

	private AssignmentCursorUtil(){}

	public static BaseCursorUtil<Assignment> getInstance(){
		if(util==null){
			util = new AssignmentCursorUtil();
		}
		return util;
	}

	@Override
	public Assignment getNext(Cursor cursor){

		Assignment assignment = new Assignment();
		// The first column is taken as the local id, so any projection must put _id first.
		assignment.setId(cursor.getLong(0));
		assignment.setAssignmentId(getString(cursor,AssignmentContentProvider.KEY_SERVERID));
		assignment.setPersonId(getString(cursor,AssignmentContentProvider.KEY_PERSONID));
		assignment.setStatus(getString(cursor,AssignmentContentProvider.KEY_STATUS));
		assignment.setSyncStatus(getString(cursor,AssignmentContentProvider.KEY_SYNCSTATUS));
		assignment.setWorkId(getString(cursor,AssignmentContentProvider.KEY_WORKID));
		assignment.setAssignedOn(getDate(cursor,AssignmentContentProvider.KEY_ASSIGNEDON));
		assignment.setLastUpdated(getDate(cursor,AssignmentContentProvider.KEY_LASTUPDATED));
		assignment.setAssignedById(getString(cursor,AssignmentContentProvider.KEY_ASSIGNEDBY));
		assignment.setNotified(getString(cursor,AssignmentContentProvider.KEY_NOTIFIED));

		// The profile comes from the profile columns of the same joined row, which the left join
		// leaves null when no profile matched.
		final Profile profile = profileUtil.getNext(cursor);
		assignment.setProfile(profile);

		return assignment;

	}

	@Override
	public Assignment[] getArrayOfCount(int count) {
		return new Assignment[count];
	}

	@Override
	public Assignment extractFromBundle(Bundle bundle, Assignment t) {

		// A missing date key reads as 0, giving a java.sql.Date at the epoch rather than null.
		t.setAssignedOn(new Date(bundle
				.getLong(AssignmentContentProvider.KEY_ASSIGNEDON)));
		t.setLastUpdated(new Date(bundle
				.getLong(AssignmentContentProvider.KEY_LASTUPDATED)));
		t.setAssignmentId(bundle
				.getString(AssignmentContentProvider.KEY_SERVERID));
		t.setId(bundle.getLong(AssignmentContentProvider.KEY_ID));
		t.setStatus(bundle
				.getString(AssignmentContentProvider.KEY_STATUS));
		t.setSyncStatus(bundle
				.getString(AssignmentContentProvider.KEY_SYNCSTATUS));
		t.setPersonId(bundle.getString(AssignmentContentProvider.KEY_PERSONID));
		t.setWorkId(bundle.getString(AssignmentContentProvider.KEY_WORKID));
		t.setAssignedById(bundle.getString(AssignmentContentProvider.KEY_ASSIGNEDBY));
		t.setNotified(bundle.getString(AssignmentContentProvider.KEY_NOTIFIED));
		return t;
	}

	@Override
	public ContentValues getContentValues(Assignment t) {
		ContentValues values = new ContentValues();
		values.put(AssignmentContentProvider.KEY_PERSONID, t.getPersonId());
		values.put(AssignmentContentProvider.KEY_SERVERID, t.getAssignmentId());
		values.put(AssignmentContentProvider.KEY_STATUS, t.getStatus());
		values.put(AssignmentContentProvider.KEY_SYNCSTATUS, t.getSyncStatus());
		values.put(AssignmentContentProvider.KEY_WORKID, t.getWorkId());
		setContentValueDate(values, AssignmentContentProvider.KEY_ASSIGNEDON, t.getAssignedOn());
		setContentValueDate(values, AssignmentContentProvider.KEY_LASTUPDATED, t.getLastUpdated());
		values.put(AssignmentContentProvider.KEY_ASSIGNEDBY, t.getAssignedById());
		values.put(AssignmentContentProvider.KEY_NOTIFIED, t.getNotified());
		return values;
	}

	@Override
	public Uri getDefaultContentUri() {
		return AssignmentContentProvider.CONTENT_URI;
	}

}
