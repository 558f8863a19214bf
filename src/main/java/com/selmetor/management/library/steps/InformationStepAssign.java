/*
 * Fills a list row from an information step: the header becomes the title, the subheader the
 * subtitle, and the body text the description, and then the shared photo setup shows the stored
 * picture or starts its download.
 */
package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

class InformationStepAssign extends AbsStepAssign {


	
	public void setDataForStep(Step step, ViewHolder holder, int position) {
		InformationStep iStep = (InformationStep) step;

		/* 
		 * Set the stuff to be displayed
		 */
		holder.header.setText(position + " (" +step.getId()+")");
		holder.title.setText(iStep.getHeader());
		holder.subtitle.setText(iStep.getSubheader());
		holder.description.setText(iStep.getText());
		// Must be set before setupPhoto, which reads the path from the holder.
		holder.photoFilePath = iStep.getPhotoPath();
		
		setupPhoto(holder);
			
	}
}
