/*
 * Form component that holds an image path, empty by default.
 */
package com.selmetor.engine.framework.android.model;

import org.simpleframework.xml.Element;

public class ImageFormComponent extends FormComponent {
    public static final String TYPE_PHOTO_INPUT = "ImageFormComponent";
    
    @Element(required=false)
    private String path = "";
    
    public ImageFormComponent() {
        super();
        this.setType(TYPE_PHOTO_INPUT);
    }
    
    public String getPath() {
        return path;
    }
    
    /**
     * Notifies through formStep only when the path changes, so formStep must already be set.
     */
    public void setPath(String path) {
        String oldPath = this.path;
        this.path = path;
        if(oldPath==null || !oldPath.equals(this.path)) {
        	this.formStep.notifyObservers();
        }
    }
    
    /**
     * Returns the path, or an empty string when it is null or empty, so the result is never null.
     */
    public String toString() {
        return path!=null && path.length()!=0 ? path : "";
    }
}
