package com.selmetor.engine.framework.api.view;

/**
 * Keys of a note entry in the notes list.
 */
public interface NoteEntryView {
	
	/* the title of the entry */
	public final static String KEY_TITLE	= "title";
	
	/* the notes of this entry */
	public final static String KEY_NOTES_STR	= "notes_str";
	
	/** this is the date of this entry */
	public final static String KEY_NOTE_DATE 	= "note_date";
}
