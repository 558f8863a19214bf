/*
 * A note entry step model, deserialized by Jackson with unknown JSON properties ignored. It holds
 * a checked flag, the entry's text, a photo file name and style and alignment serial ids. The KEY_
 * constants are the type values NoteEntryAdapter maps to row holders.
 */
package com.selmetor.engine.framework.android.ui;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmetor.engine.framework.android.model.TextAlignmentType;
import com.selmetor.engine.framework.android.model.TextStyleType;
import com.selmetor.engine.framework.api.model.Step;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NoteEntry extends Step {

    public static final String KEY_TXT = "REG_TEXT";
    /**
     * Used as a type value, so an entry of this type gets a CheckedNoteHolder row in
     * NoteEntryAdapter.
     */
    public static final String KEY_CHECKED_TXT = "CHECKED_TXT";
    public static final String KEY_PHOTO = "PHOTO";

    private boolean checked;
    /**
     * Holds the entry's text as edited; NoteEntryAdapter's text watcher writes the field content
     * here on every change.
     */
    private String json;
    /**
     * Defaults to the empty string rather than null.
     */
    private String photoFile = "";
    /**
     * New entries start with the TITLE style and LEFT alignment serial ids.
     */
    private String textStyleId = TextStyleType.TITLE.styleSerialId;
    private String textAlignmentId = TextAlignmentType.LEFT.gravitySerialId;


    public boolean isChecked() {
        return checked;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getJson() {
        return json;
    }
    public void setJson(String json) {
        this.json = json;
    }

    public String getPhotoFile() {
        return photoFile;
    }
    public void setPhotoFile(String photoFile) {
        this.photoFile = photoFile;
    }

    public String getTextStyleId() {
        return textStyleId;
    }
    public void setTextStyleId(String styleId) {
        this.textStyleId = styleId;
    }

    public String getTextAlignmentId() {
        return textAlignmentId;
    }
    public void setTextAlignmentId(String alignmentId) {
        this.textAlignmentId = alignmentId;
    }
}
