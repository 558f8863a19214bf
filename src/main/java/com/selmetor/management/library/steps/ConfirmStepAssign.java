/*
 * Fills a list row from a confirm step: the note becomes the title, the confirmation the subtitle,
 * and the description is cleared, and then the shared photo setup runs on the step's photo path.
 */
package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.android.model.ConfirmStep;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

class ConfirmStepAssign extends AbsStepAssign {


	
	public void setDataForStep(Step step, ViewHolder holder, int position) {
		ConfirmStep cStep = (ConfirmStep) step;

		/* 
		 * Set the stuff to be displayed
		 */
		holder.header.setText(position + " (" +step.getId()+")");
		holder.title.setText(cStep.getNote());
		holder.subtitle.setText(cStep.getConfirmation());
		// Set to empty so no text from the holder's earlier use stays shown.
		holder.description.setText("");

		
		holder.photoFilePath = cStep.getPhotoPath();
		setupPhoto(holder);
	}
}
