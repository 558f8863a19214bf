/*
 * Checkbox form component holding a label, a text style and an alignment, which default to no
 * label, NORMAL1 and left. Each setter writes its field and, when the value changed, notifies the
 * owning step's observers through formStep.
 */
package com.selmetor.engine.framework.android.model;

import org.simpleframework.xml.Element;

public class CheckboxFormComponent extends FormComponent {
    public static final String TYPE_CHECKBOX_INPUT = "CheckboxFormComponent";

    @Element(required=false)
    private String label;
    @Element(required=false)
    private String textStyle = IfcTextStyleType.NORMAL1;
    @Element(required=false)
    private String textAlignment = IfcTextAlignmentType.LEFT;
	
    public CheckboxFormComponent() {
        super();
        // Runs the base constructor first, then stamps this component's type string.
        this.setType(TYPE_CHECKBOX_INPUT);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        String oldLabel = this.label;
        this.label = label;
        // A null old label always counts as a change, so the first call notifies even when it sets
        // null. formStep must be non-null here.
        if(oldLabel==null || !oldLabel.equals(this.label)) {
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


}
