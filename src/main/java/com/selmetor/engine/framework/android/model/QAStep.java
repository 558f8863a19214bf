/*
 * Background-photo step with a question, empty by default, plus an answer key constant.
 */
package com.selmetor.engine.framework.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="qastep")
public class QAStep extends BackgroundPhotoStep {
	public static final String ANS = "answer";
	@Element(name="question", required=false)
    private String question="";
	
    /**
     * Notifies observers only when the question actually changes.
     */
    public void setQuestion(String question) {
    	String oldQuestion = this.question;
        this.question = question;
        if(!oldQuestion.equals(this.question))
            this.notifyObservers();
    }

    public String getQuestion() {
        return question;
    }
}
