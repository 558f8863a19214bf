/*
 * Fills a list row from a form step by writing each component's toString on its own line into the
 * title. It implements the interface directly, so no photo setup runs and subtitle and description
 * are not set here.
 */
package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.android.model.FormStep;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

import java.util.ArrayList;

public class FormEntryStepAssign implements IfcStepAssign {

	public void setDataForStep(Step step, ViewHolder holder, int position) {
		FormStep formStep = (FormStep) step;
		
		holder.header.setText(position + " (" +step.getId()+")");
		ArrayList<FormComponent> components = formStep.getComponents();
		StringBuilder sb = new StringBuilder();
		for (FormComponent component : components) {
			sb
			.append(component.toString())
			.append("\n");
		}
		
		holder.title.setText(sb.toString());
		
	}

}
