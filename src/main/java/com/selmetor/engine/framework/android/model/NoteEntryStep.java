/*
 * Background-photo step that adds only three string key constants: title, notes string and note
 * date.
 */
package com.selmetor.engine.framework.android.model;

public class NoteEntryStep extends BackgroundPhotoStep {
	public static final String KEY_TITLE="title";
	public static final String KEY_NOTES_STR="notes_str";
	public static final String KEY_NOTE_DATE="note_date";

}
