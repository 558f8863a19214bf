/*
 * String values stored in textAlignment fields; TextAlignmentType maps each one to a gravity and
 * an icon.
 */
package com.selmetor.engine.framework.android.model;

public interface IfcTextAlignmentType {
    public static final String LEFT = "left";
    public static final String CENTER = "center";
    public static final String RIGHT = "right";
}
