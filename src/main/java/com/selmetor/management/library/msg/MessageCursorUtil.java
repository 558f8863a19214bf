/*
 * Converts between Message objects and rows of the message table as a BaseCursorUtil subclass.
 * getNext reads one cursor row through the base class's typed getters, and getContentValues builds
 * the values for an insert or update. Recipient ids are stored as one string joined with
 * RECIPIENT_DELIM and split again on read. A single instance is created on the first getInstance
 * call.
 */
package com.selmetor.management.library.msg;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.management.library.content.BaseCursorUtil;

/**
 * Maps Message objects to and from rows of the message table.
 */
public final class MessageCursorUtil extends BaseCursorUtil<Message> {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MessageCursorUtil util;

	private MessageCursorUtil() {
	}

	public static MessageCursorUtil getInstance() {
		if (util == null) {
			util = new MessageCursorUtil();
		}
		return util;
	}

	/**
	 * Allocates a typed array of the requested length.
	 */
	@Override
	public Message[] getArrayOfCount(int count) {
		return new Message[count];
	}

	@Override
	public Message getNext(Cursor cursor) {
		Message item = new Message();
		item.setId(getLong(cursor, MessageContentProvider.KEY_ID));
		item.setMessageId(getString(cursor, MessageContentProvider.KEY_SERVERID));
		item.setSender(getString(cursor, MessageContentProvider.KEY_SENDER));
		// A null or empty column gives an empty array instead of calling getArray. For example,
		// "p1,p2" gives the two ids p1 and p2.
		String recipients = getString(cursor, MessageContentProvider.KEY_RECIPIENTS);
		item.setRecipientIds(TextUtils.isEmpty(recipients) ? new String[0]
				: getArray(cursor, MessageContentProvider.KEY_RECIPIENTS, MessageContentProvider.RECIPIENT_DELIM));
		item.setSubject(getString(cursor, MessageContentProvider.KEY_SUBJECT));
		item.setBody(getString(cursor, MessageContentProvider.KEY_BODY));
		item.setType(getString(cursor, MessageContentProvider.KEY_TYPE));
		item.setState(getString(cursor, MessageContentProvider.KEY_STATE));
		item.setSyncStatus(getString(cursor, MessageContentProvider.KEY_SYNCSTATUS));
		item.setExtraData(getString(cursor, MessageContentProvider.KEY_EXTRADATA));
		item.setAttachmentFilePath(getString(cursor, MessageContentProvider.KEY_ATTACHMENT));
		item.setPeopleInvolvedCode(getInteger(cursor, MessageContentProvider.KEY_PEOPLECODE));
		item.setDateSent(getDate(cursor, MessageContentProvider.KEY_DATESENT));
		return item;
	}

	@Override
	public Message extractFromBundle(Bundle extras, Message item) {
		// Messages are never built from a Bundle.
		throw new UnsupportedOperationException();
	}

	@Override
	public ContentValues getContentValues(Message item) {
		ContentValues values = new ContentValues();
		// _id is not put, so an insert gets a new autoincrement id and an update leaves the
		// existing id as it is.
		values.put(MessageContentProvider.KEY_SERVERID, item.getMessageId());
		values.put(MessageContentProvider.KEY_SENDER, item.getSender());
		// Joining an empty array gives "", which getNext reads back as an empty array, so the
		// round trip keeps it empty. For example, {"p1","p2"} is stored as "p1,p2".
		values.put(MessageContentProvider.KEY_RECIPIENTS,
				TextUtils.join(MessageContentProvider.RECIPIENT_DELIM, item.getRecipientIds()));
		values.put(MessageContentProvider.KEY_SUBJECT, item.getSubject());
		values.put(MessageContentProvider.KEY_BODY, item.getBody());
		values.put(MessageContentProvider.KEY_TYPE, item.getType());
		values.put(MessageContentProvider.KEY_STATE, item.getState());
		values.put(MessageContentProvider.KEY_SYNCSTATUS, item.getSyncStatus());
		values.put(MessageContentProvider.KEY_EXTRADATA, item.getExtraData());
		values.put(MessageContentProvider.KEY_ATTACHMENT, item.getAttachmentFilePath());
		values.put(MessageContentProvider.KEY_PEOPLECODE, item.getPeopleInvolvedCode());
		// Written through setContentValueDate, the counterpart of the getDate call in getNext.
		setContentValueDate(values, MessageContentProvider.KEY_DATESENT, item.getDateSent());
		return values;
	}

	@Override
	public Uri getDefaultContentUri() {
		return MessageContentProvider.CONTENT_URI;
	}
}
