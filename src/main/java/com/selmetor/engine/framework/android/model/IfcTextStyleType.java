/*
 * Serialized text-style keys stored in the components' textStyle fields. TextStyleType pairs each
 * key with a style and label strings. NORMAL1 is both the component default and the key of the
 * lookup fallback.
 */
package com.selmetor.engine.framework.android.model;

public interface IfcTextStyleType {
    public static final String HEADER = "HEADER";
    public static final String TITLE = "TITLE";
    public static final String LABEL = "LABEL";
    public static final String NORMAL1= "NORMAL1";
    public static final String NORMAL2 = "NORMAL2";
    public static final String DISPLAY1 = "DISPLAY1";
    public static final String DISPLAY2 = "DISPLAY2";
    public static final String DISPLAY3 = "DISPLAY3";
    public static final String DISPLAY4 = "DISPLAY4";
}
