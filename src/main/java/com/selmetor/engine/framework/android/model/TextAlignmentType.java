/*
 * Maps each serialized alignment string to an Android gravity value and an icon drawable.
 */
package com.selmetor.engine.framework.android.model;

import android.view.Gravity;

import com.selmetor.engine.framework.android.R;

public enum TextAlignmentType {
	/**
	 * LEFT and RIGHT also center vertically, while CENTER centers on both axes.
	 */
	RIGHT(Gravity.CENTER_VERTICAL | Gravity.RIGHT,IfcTextAlignmentType.RIGHT, R.drawable.ic_action_editor_format_align_right),
    LEFT(Gravity.CENTER_VERTICAL | Gravity.LEFT,IfcTextAlignmentType.LEFT, R.drawable.ic_action_editor_format_align_left),
    CENTER(Gravity.CENTER,IfcTextAlignmentType.CENTER, R.drawable.ic_action_editor_format_align_center);

    public final int gravity;
    public final String gravitySerialId;
    public final int drawableId;

    TextAlignmentType(int aGravity, String alignmentId, int aDrawableId) {
        this.gravity = aGravity;
        this.gravitySerialId = alignmentId;
        this.drawableId = aDrawableId;
    }

    /**
     * Scans every constant without stopping early, so a later match would win. Null or unknown ids
     * fall back to LEFT. For example, "center" gives CENTER and "justify" gives LEFT.
     */
    public static TextAlignmentType getAlignmentId(final String serialId) {
        TextAlignmentType retval = LEFT;
        for(TextAlignmentType type : TextAlignmentType.values()) {
            boolean equals = type.gravitySerialId.equals(serialId);
            if(equals) {
                retval = type;
            }
        }
        return retval;
    }
}
