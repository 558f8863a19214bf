/*
 * Confirmation step with a note, a confirmation text and next/previous texts, each an optional XML
 * element defaulting to empty. Every setter notifies observers on every call, whether or not the
 * value changed.
 */
package com.selmetor.engine.framework.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="confirmstep")
public class ConfirmStep extends BackgroundPhotoStep {
	@Element(name="note", required = false)
	private String note = "";
	@Element(name="confirmation", required = false)
	private String confirmation = "";
	@Element(name="nexttext", required = false)
	private String nextText = "";
	@Element(name="previoustext", required = false)
	private String previousText = "";
	
	public void setNote(String endnote) {
		this.note = endnote;
		this.notifyObservers();
	}
	
	public String getNote() {
		return note;
	}
	
	public String getConfirmation() {
		return confirmation;
	}

	public void setConfirmation(String confirmation) {
		this.confirmation = confirmation;
		this.notifyObservers();
	}

	public String getPreviousText() {
		return previousText;
	}

	public void setPreviousText(String previousText) {
		this.previousText = previousText;
		this.notifyObservers();
	}

	public String getNextText() {
		return nextText;
	}

	public void setNextText(String nextText) {
		this.nextText = nextText;
		this.notifyObservers();
	}
    /**
     * Only the note and the confirmation are shown, each followed by a newline and skipped when
     * null or empty. For example, note "Done" with an empty confirmation gives "Done\n". The next
     * and previous texts never appear.
     */
    @Override
    public String getDisplayContent() {
        StringBuilder sb = new StringBuilder();
        if(note!=null && note.length()>0) {
        	sb.append(note).append("\n");
        }
        if(confirmation!=null && confirmation.length()>0) {
        	sb.append(confirmation).append("\n");
        }
        return sb.toString();
    }
}
