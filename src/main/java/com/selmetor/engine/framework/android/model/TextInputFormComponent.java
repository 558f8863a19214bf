/*
 * Text input form component with a hint, a text style and an alignment, which default to no hint,
 * NORMAL1 and left. Each setter notifies the owning step's observers through formStep when its
 * value changes.
 */
package com.selmetor.engine.framework.android.model;

import org.simpleframework.xml.Element;

public class TextInputFormComponent extends FormComponent {
    public static final String TYPE_TEXT_INPUT = "TextInputFormComponent";

    @Element(required=false)
    private String hint;
    @Element(required=false)
    private String textStyle = IfcTextStyleType.NORMAL1;
    @Element(required=false)
    private String textAlignment =  IfcTextAlignmentType.LEFT;
    
    public TextInputFormComponent() {
        super();
        this.setType(TYPE_TEXT_INPUT);
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        String oldHint = this.hint;
        this.hint = hint;
        // The hint starts as null, so the first call always notifies, even when it sets null.
        // formStep must be non-null here.
        if(oldHint==null || !oldHint.equals(this.hint)) {
        	this.formStep.notifyObservers();
        }
    }

    public String getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(String textStyle) {
        String oldStyle = this.textStyle;
        this.textStyle = textStyle;
        if(oldStyle==null || !oldStyle.equals(this.textStyle)) {
        	this.formStep.notifyObservers();
        }
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(String textAlignment) {
        String oldAlignment = this.textAlignment;
        this.textAlignment = textAlignment;
        if(oldAlignment==null || !oldAlignment.equals(this.textAlignment)) {
        	this.formStep.notifyObservers();
        }
    }


    /**
     * Returns the hint, or an empty string when it is null or empty.
     */
    public String toString() {
        return hint!=null && hint.length()!=0 ? hint : "";
    }
}
