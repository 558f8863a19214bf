/*
 * Form component showing a label with a text style and alignment, NORMAL1 and left by default. The
 * setters notify the owning step through formStep only on change. The two-argument constructor and
 * copyFrom assign fields directly and notify nobody.
 */
package com.selmetor.engine.framework.android.model;

import org.simpleframework.xml.Element;

public class LabelFormComponent extends FormComponent {
    public static final String TYPE_LABEL_FORM = "LabelFormComponent";

    @Element(required=false)
    private String textStyle = IfcTextStyleType.NORMAL1;
    @Element(required=false)
    private String textAlignment = IfcTextAlignmentType.LEFT;
    @Element(name="label", required=false)
    private String label;
	
    public LabelFormComponent() {
        super();
        this.setType(TYPE_LABEL_FORM);
    }
    /**
     * Calls the no-argument constructor first so the type tag is set, then fills in id and label.
     * No formStep is needed because nothing is notified.
     */
    public LabelFormComponent(String id, String label) {
    	this();
    	this.id = id;
    	this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        String oldLabel = this.label;
        this.label = label;
        // A null old label always counts as a change. formStep must be non-null here.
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
    
    /**
     * Returns the label, or an empty string when it is null or empty, so the result is never null.
     */
    public String toString() {
    	return label!=null && label.length()!=0 ? label : "";
    }
    
    /**
     * The superclass copies the base fields first. The label-specific fields are copied only when
     * the prototype is itself a LabelFormComponent, so any other component type leaves them
     * unchanged.
     */
    public void copyFrom(FormComponent protoType) {
    	super.copyFrom(protoType);
    	if(protoType instanceof LabelFormComponent) {
    		LabelFormComponent component = (LabelFormComponent)protoType;
    		this.label = component.label;
    		this.textAlignment = component.textAlignment;
    		this.textStyle = component.textStyle;
    	}
    }
}
