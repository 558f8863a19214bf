/*
 * Describes the assignments table to BaseContentProvider: its authority and URI, create statement,
 * MIME types, URI codes, default order, and a query source that joins each assignment to its
 * assignee's profile.
 */
package com.selmetor.management.library.assignments;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

import java.text.MessageFormat;

public class AssignmentContentProvider extends BaseContentProvider{
	
	public static final String AUTHORITY = "com.selmetor.management.providers.assignments";
	public static final String DATABASE_TABLE = "assignments";
	private static final String STR_URI_ASSIGNMENTS = "content://" + AUTHORITY + "/" + DATABASE_TABLE;
	public static final Uri CONTENT_URI = Uri.parse(STR_URI_ASSIGNMENTS);
	
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.assignment";
	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.assignment";

	/**
	 * _id is the row key that Android cursor adapters expect.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_PERSONID = "personid";
	public static final String KEY_SERVERID = "assignments_serverid";
	public static final String KEY_SYNCSTATUS = "assignments_syncstatus";
	public static final String KEY_ASSIGNEDON = "assignments_assignedon";
	public static final String KEY_LASTUPDATED = "assignments_lastupdated";
	public static final String KEY_STATUS = "assignments_status";
	public static final String KEY_ASSIGNEDBY = "assignments_assignedby";
	public static final String KEY_NOTIFIED = "assignments_notified";
	public static final String KEY_WORKID = "assignments_workid";

	// Joins each assignment with the profile of the assigned person
	private static final String JOIN_TABLES =  
			MessageFormat.format(
					"{0} {0} LEFT OUTER JOIN {1} {1} ON ({0}.{2} = {1}.{3})",
					DATABASE_TABLE,
					"profile",
					KEY_PERSONID,
					"profile_serverId");
	
	
	/**
	 * Person id and server id are required; assigned-on and last-updated hold dates as numbers.
	 */
	static final String TABLE_CREATE =
			"create table " +
					DATABASE_TABLE + " (" +
					KEY_ID + " integer primary key autoincrement, " +
					KEY_PERSONID + " text not null, " + 
					KEY_WORKID + " text, " + 
					KEY_SERVERID + " text not null, " + 
					KEY_SYNCSTATUS + " text, " + 
					KEY_ASSIGNEDON + " long, " + 
					KEY_LASTUPDATED + " long, " + 
					KEY_ASSIGNEDBY + " text, " + 
					KEY_NOTIFIED + " text, " + 
					KEY_STATUS + " text);";

	/**
	 * Code 1 matches the whole collection and code 2 matches assignments followed by a numeric id
	 * segment; anything else is NO_MATCH.
	 */
	static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "assignments", 1);
		uriMatcher.addURI(AUTHORITY, "assignments/#", 2);
	}

	@Override
	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}

	@Override
	public String getTableCreateStatement() {
		return TABLE_CREATE;
	}

	@Override
	public String getTableName() {
		return DATABASE_TABLE;
	}

	/**
	 * The default order is ascending by assigned-on and is table-qualified because queries run
	 * against the join.
	 */
	@Override
	public String getDefaultOrderKey() {
		return DATABASE_TABLE + "." + KEY_ASSIGNEDON;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		// All assignments
		case 1:
			return TYPE_CURSOR_DIR;
			// A single assignment
		case 2:
			return TYPE_CURSOR_ITEM;
		default:
			// An unmatched URI throws rather than returning a null type.
			throw new IllegalArgumentException("Unsupported URI: "+uri.toString());
		}
	}
	
	/**
	 * Expands to assignments assignments LEFT OUTER JOIN profile profile ON (assignments.personid
	 * = profile.profile_serverId), so an assignment with no stored profile still appears, with
	 * null profile columns.
	 */
	@Override
	public String getTables() {
		return JOIN_TABLES;
	}

}
