/*
 * Step with a note and a subject, both optional XML elements defaulting to empty. Both setters
 * notify observers on every call, even when the value is unchanged.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.model.Step;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="photostep")
public class PhotoStep extends Step{
	@Element(name="note", required=false)
    private String note="";
    @Element(name="subject", required=false)
    private String subject="";
	
    public String getNote() {
    	return note;
    }

    public void setNote(String note) {
    	this.note = note;
    	this.notifyObservers();
    }

    public String getSubject() {
    	return subject;
    }

    public void setSubject(String subject) {
    	this.subject = subject;
    	this.notifyObservers();
    }
}
