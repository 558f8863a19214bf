/*
 * Step that poses a question with an ordered list of Text choices, read from inline choice XML
 * elements. Choices added through setChoices or addChoice get this step as their parent, and after
 * XML loading the @Validate hook does the same for the deserialized list. Every mutating method
 * notifies observers unconditionally. getDisplayContent renders the question followed by one
 * bulleted line per choice.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.IfcStepObserver;
import com.selmetor.engine.framework.api.model.Text;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Validate;

public class ChoiceStep extends BackgroundPhotoStep {
    public static final String SELECTION = "selection";
    /**
     * Put before each choice in getDisplayContent, so every choice starts its own line with a " -
     * " bullet.
     */
    private static final String NEW_LINE = "\n - ";
    
    @Element(name="question", required=false)
    private String question;
    
    @ElementList(entry="choice", type = Text.class, required = false, inline=true)
    private List<Text> choices = new ArrayList<Text>();
    
    public String getQuestion() {
        return question;
    }
    
    public void setQuestion(String question) {
        this.question = question;
        this.notifyObservers();
    }
    
    public List<Text> getChoices() {
        return choices;
    }
    
    public void setChoices(ArrayList<Text> choices) {
        this.choices = choices;
        this.assignParent();
        this.notifyObservers();
    }
    
    /**
     * Simple XML calls this after deserializing, so choices read from XML get their parent set;
     * setChoices calls it too. A null list is skipped.
     */
    @Validate
    public void assignParent() {
    	if(choices!=null){
	        for(Text choice : choices) {
	            choice.setParent(ChoiceStep.this);
	        }
    	}
    }
    
    public void addChoice(Text choice) {
        if(choice!=null){
            choice.setParent(this);
            this.choices.add(choice);
            this.notifyObservers();
        }
    }
    /**
     * position follows List.add rules, from 0 to size inclusive; any other value throws
     * IndexOutOfBoundsException. A null choice is ignored and no notification is sent.
     */
    public void addChoice(int position, Text choice) {
        if(choice!=null) {
            choice.setParent(this);
            this.choices.add(position, choice);
            this.notifyObservers();
        }
    }
    
    /**
     * An index outside 0 to size-1 throws IndexOutOfBoundsException before any notification is
     * sent.
     */
    public void removeChoice(int index){
        this.choices.remove(index);
        this.notifyObservers();
    }
    
    @Override
    public void attach(IfcStepObserver observer) {
        super.attach(observer);
    }
    
    @Override
    public void detach(IfcStepObserver observer) {
        super.detach(observer);
    }
    
    /**
     * For example, question "Color?" with choices Red and Blue yields "Color?\n - Red\n - Blue". A
     * null question leaves only the bullet lines.
     */
    @Override
    public String getDisplayContent() {
        StringBuilder sb = new StringBuilder();
        if(question!=null) {
            sb.append(question);
        }
        
        for(Text text: choices) {
            sb.append(NEW_LINE).append(text.getValue());
        }
        
        return sb.toString();
    }
}
