/*
 * Fills a list row from a photo step: the note becomes the title, the subject the subtitle, and
 * the description is cleared. It implements the interface directly, so no photo display or
 * download starts.
 */
package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

class PhotoStepAssign implements IfcStepAssign {


	public void setDataForStep(Step step, ViewHolder holder, int position) {
		PhotoStep photoStep = (PhotoStep) step;

		/* 
		 * Set the stuff to be displayed
		 */
		holder.header.setText(position + " (" +step.getId()+")");
		holder.title.setText(photoStep.getNote());
		holder.subtitle.setText(photoStep.getSubject());
		holder.description.setText("");
	}

}
