/*
 * Lowercase string constants for text alignment; NoteEntry defaults to LEFT.
 */
package com.selmetor.engine.framework.api.model;

public interface IfcTextAlignmentType {

  public static final String LEFT = "left";
  public static final String RIGHT = "right";
  public static final String CENTER = "center";

}
