/*
 * Maps serialized text-style keys to an Android style resource plus a long and a short label
 * string resource. The constant names differ from their keys: HEADLINE holds HEADER, MEDIUM holds
 * NORMAL2 and NORMAL holds NORMAL1. Display content and XML use the key string, while the UI uses
 * the resource ids.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.android.R;

public enum TextStyleType {
    HEADLINE(R.style.headline, R.string.text_type_header, R.string.text_type_header_short, IfcTextStyleType.HEADER),
    TITLE(R.style.title, R.string.text_type_title, R.string.text_type_title_short, IfcTextStyleType.TITLE), 
    LABEL(R.style.label, R.string.text_type_label, R.string.text_type_label_short, IfcTextStyleType.LABEL),
    MEDIUM(R.style.paragraph2, R.string.text_type_normal2, R.string.text_type_normal2_short, IfcTextStyleType.NORMAL2),
    NORMAL(R.style.paragraph, R.string.text_type_normal1, R.string.text_type_normal1_short, IfcTextStyleType.NORMAL1),
    DISPLAY4(R.style.display4, R.string.text_type_display4, R.string.text_type_display4_short, IfcTextStyleType.DISPLAY4), 
    DISPLAY3(R.style.display3, R.string.text_type_display3, R.string.text_type_display3_short, IfcTextStyleType.DISPLAY3), 
    DISPLAY2(R.style.display2, R.string.text_type_display2, R.string.text_type_display2_short, IfcTextStyleType.DISPLAY2), 
    DISPLAY1(R.style.display1, R.string.text_type_display1, R.string.text_type_display1_short, IfcTextStyleType.DISPLAY1);

    public final int styleId;
    public final String styleSerialId;
    public final int textId;
    public int shortTextId;

    /**
     * The arguments arrive as style, long label, short label and then serial key, which is not the
     * order the fields are declared in.
     */
    TextStyleType(final int aStyle, final int aText_id, int aShortText_id, String aStyleId) {
        this.styleId = aStyle;
        this.styleSerialId = aStyleId;
        this.textId = aText_id;
        this.shortTextId = aShortText_id;
    }

    /**
     * Looks up a style by its serial id; NORMAL when none matches.
     * @param serialId
     * @return the style looked up
     */
    public static TextStyleType getStyleBySerialId(final String serialId) {
        // Stops at the first constant whose key equals serialId; a null id never matches. For
        // example, "HEADER" gives HEADLINE and "NORMAL2" gives MEDIUM.
        TextStyleType retVal = NORMAL;
        for(TextStyleType textStyleType : TextStyleType.values()) {
            boolean equals = textStyleType.styleSerialId.equals(serialId);
            if(equals) {
                retVal = textStyleType;
                break;
            }
        }
        return retVal;
    }
}
