/*
 * Declares the message table for BaseContentProvider: its schema, column names, content URI and
 * MIME types. The matcher, create statement, table name and default sort column reach the base
 * class through the overridden getters. getType answers only for the two URI shapes the matcher
 * knows.
 */
package com.selmetor.management.library.msg;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

/**
 * Content provider for the local message table.
 */
public class MessageContentProvider extends BaseContentProvider {

	public static final String AUTHORITY = "com.selmetor.management.providers.message";

	public static final String DATABASE_TABLE = "message";

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + DATABASE_TABLE);

	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.message";
	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.message";

	/**
	 * Code 1 matches the whole table and code 2 a single row as message/<number>; getType depends
	 * on these two codes.
	 */
	static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, 1);
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", 2);
	}

	public static final String KEY_ID = "_id";
	/** Holds the message's server id; the name is the one the callers query. */
	public static final String KEY_SERVERID = "message_severId";
	public static final String KEY_SENDER = "message_sender";
	/** Recipient ids joined with RECIPIENT_DELIM. */
	public static final String KEY_RECIPIENTS = "message_recipientIds";
	public static final String KEY_SUBJECT = "message_subject";
	public static final String KEY_BODY = "message_body";
	public static final String KEY_TYPE = "message_type";
	public static final String KEY_STATE = "message_state";
	public static final String KEY_SYNCSTATUS = "message_syncStatus";
	public static final String KEY_EXTRADATA = "message_extraData";
	public static final String KEY_ATTACHMENT = "message_attachmentFilePath";
	public static final String KEY_PEOPLECODE = "message_peopleInvolvedCode";
	public static final String KEY_DATESENT = "message_dateSent";

	/**
	 * Ids are split on this character when read back, so a recipient id must not contain a comma.
	 */
	public static final String RECIPIENT_DELIM = ",";

	/**
	 * The _id column autoincrements. SQLite gives the declared type "long" integer affinity, so
	 * date values are stored as integers.
	 */
	static final String TABLE_CREATE = "create table " + DATABASE_TABLE
			+ " (" + KEY_ID + " integer primary key autoincrement, "
			+ KEY_SERVERID + " text, "
			+ KEY_SENDER + " text, "
			+ KEY_RECIPIENTS + " text, "
			+ KEY_SUBJECT + " text, "
			+ KEY_BODY + " text, "
			+ KEY_TYPE + " text, "
			+ KEY_STATE + " text, "
			+ KEY_SYNCSTATUS + " text, "
			+ KEY_EXTRADATA + " text, "
			+ KEY_ATTACHMENT + " text, "
			+ KEY_PEOPLECODE + " integer, "
			+ KEY_DATESENT + " long);";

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

	@Override
	public String getDefaultOrderKey() {
		// Date sent is the default sort column.
		return KEY_DATESENT;
	}

	@Override
	public String getType(Uri uri) {
		// Any URI other than the table or a numbered row throws IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
			case 1:
				return TYPE_CURSOR_DIR;
			case 2:
				return TYPE_CURSOR_ITEM;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
		}
	}
}
