/*
 * Step holding one note's content: a JSON payload, a photo file name, a checked flag, and text
 * style and alignment ids taken from the two constant interfaces.
 */
package com.selmetor.engine.framework.api.model;

public class NoteEntry extends Step {
  public static final String KEY_TXT = "REG_TEXT";
  public static final String KEY_CHECKED_TXT = "CHECKED_TXT";
  public static final String KEY_PHOTO = "PHOTO";

  private String json;

  /**
   * Defaults to an empty string instead of null, while json starts as null.
   */
  private String photoFile = "";
  private String textStyleId = IfcTextStyleType.TITLE;
  private String textAlignmentId = IfcTextAlignmentType.LEFT;
  private boolean checked;

  public boolean isChecked() {
    return checked;
  }

  /**
   * Setters in this class only store values; unlike Log.setText, they do not notify attached
   * observers.
   */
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

  public void setTextStyleId(String textStyleId) {
    this.textStyleId = textStyleId;
  }

  public String getTextAlignmentId() {
    return textAlignmentId;
  }

  public void setTextAlignmentId(String textAlignmentId) {
    this.textAlignmentId = textAlignmentId;
  }
}
