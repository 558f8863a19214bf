/*
 * Step holding a data string, a feed-item action and a list of sub-components serialized under
 * subComponents. The string setters notify observers only when the value changes. The list setter
 * calls setParent on every new component and notifies when the list object is replaced.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.model.Step;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class FeedStep extends Step {

	@Element(required=false)
	private String dataString = "";
	@Element(required=false)
	private String feedItemAction="";

    @ElementList(entry="subComponent", name="subComponents", required=false)
    private ArrayList<FormComponent> subComponents = new ArrayList<FormComponent>();

    public ArrayList<FormComponent> getSubComponents() {
        return subComponents;
    }

    /**
     * The check compares list identity, not contents, so passing the same list instance back calls
     * setParent on its items without notifying.
     */
    public void setSubComponents(ArrayList<FormComponent> aSubComponents) {
        ArrayList<FormComponent> oldComponents = subComponents;
        this.subComponents = aSubComponents;
        for(FormComponent component : subComponents) {
            component.setParent(this);
        }
        if(oldComponents==null || oldComponents!=subComponents) {
                this.notifyObservers();
        }
    }

    /**
     * Sets formStep directly and appends without notifying observers.
     */
    public void addComponent(FormComponent aComponent) {
            aComponent.formStep = this;
            this.subComponents.add(aComponent);
    }
	
	public String getDataString() {
		return dataString;
	}

	public void setDataString(String dataString) {
		String oldString = this.dataString;
		this.dataString = dataString;
	    // A null old value counts as a change, so observers are notified.
	    if(oldString==null || !oldString.equals(this.dataString))
		    this.notifyObservers();
	}

	public String getFeedItemAction() {
		return feedItemAction;
	}

	public void setFeedItemAction(String feedItemAction) {
		String oldString = this.feedItemAction;
		this.feedItemAction = feedItemAction;
	    if(oldString==null || !oldString.equals(feedItemAction))
		    this.notifyObservers();
	}

}
