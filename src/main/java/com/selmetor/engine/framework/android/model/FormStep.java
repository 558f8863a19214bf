/*
 * Form step that owns an ordered list of FormComponents, serialized as component entries inside a
 * components element.
 */
package com.selmetor.engine.framework.android.model;

import com.selmetor.engine.framework.api.model.Step;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="formstep")
public class FormStep extends Step {
	
	@ElementList(entry="component", name="components", required=false)
    private ArrayList<FormComponent> components = new ArrayList<FormComponent>();
	public FormStep(){
	}
	
	public ArrayList<FormComponent> getComponents() {
		return components;
	}

	/**
	 * Replaces the list and calls setParent on each component; unlike FeedStep, it notifies no
	 * observers.
	 */
	public void setComponents(ArrayList<FormComponent> aComponents) {
	    this.components = aComponents;
	    for(FormComponent component : components) {
	        component.setParent(FormStep.this);
	    }
	}
	
	/**
	 * Sets the component's formStep back-link, which its setters dereference when notifying, then
	 * appends without notifying.
	 */
	public void addComponent(FormComponent aComponent) {
        aComponent.formStep = FormStep.this;
        this.components.add(aComponent);
	}
}
