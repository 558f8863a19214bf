/*
 * Background-photo step with a header, a subheader and body text, each an optional XML element
 * defaulting to empty. Each setter notifies observers only when its value changes.
 */
package com.selmetor.engine.framework.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="informationstep")
public class InformationStep extends BackgroundPhotoStep {
    @Element(name="header", required = false)
    private String header="";
    @Element(name="subheader", required = false)
    private String subheader="";
    @Element(name="text", required = false)
    private String text="";

    public void setHeader(String header) {
        String oldHeader = this.header;
        this.header = header;
        if(!oldHeader.equals(this.header))
        	this.notifyObservers();
    }

    public String getHeader() {
        return header;
    }

    public void setSubheader(String subheader) {
        String oldValue = this.subheader;
        this.subheader = subheader;
        if(!this.subheader.equals(oldValue))
        	this.notifyObservers();
    }

    public String getSubheader() {
        return subheader;
    }

    public void setText(String text) {
        String oldValue = this.text;
        this.text = text;
        if(!oldValue.equals(this.text))
        	this.notifyObservers();
    }

    public String getText() {
        return text;
    }
    
    /**
     * Header and subheader each get their own line even when empty, and the text follows with no
     * trailing newline. For example, header "Intro", an empty subheader and text "Hi" give
     * "Intro\n\nHi".
     */
    @Override
    public String getDisplayContent() {
        StringBuilder sb = new StringBuilder();
        if(header!=null) {
            sb.append(header).append("\n");
        }
        
        if(subheader!=null) {
            sb.append(subheader).append("\n");
        }
        
        sb.append(text);
        
        return sb.toString();
    }
}
