/*
 * Step model that carries an optional photo path and layout style, each an optional XML element
 * with an empty-string default. ChoiceStep, ConfirmStep, InformationStep, NoteEntryStep and QAStep
 * extend it.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.model.Step;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="backgroundphotostep")
public class BackgroundPhotoStep extends Step {
	/**
	 * These are the values meant for layoutStyle, but setLayoutStyle accepts any string without
	 * checking it.
	 */
	public static final String LAYOUT_FULL_SCR = "full";
	public static final String LAYOUT_HALF_SCR = "half";
	
    @Element(name="photopath", required=false)
    private String photoPath="";
	
    @Element(name="layoutstyle", required=false)
	private String layoutStyle="";

	public String getPhotoPath() {
		return photoPath;
	}
	/**
	 * Observers are notified only when the new path is not equal to the old one.
	 */
	public void setPhotoPath(String value) {
		String oldValue = this.photoPath;
		this.photoPath = value;
	    if(!oldValue.equals(this.photoPath))
	        this.notifyObservers();
	}
	public String getLayoutStyle() {
		return layoutStyle;
	}
	public void setLayoutStyle(String value) {
		String oldValue = this.layoutStyle;
		this.layoutStyle = value;
	    if(!oldValue.equals(this.layoutStyle))
	        this.notifyObservers();
	}
}
