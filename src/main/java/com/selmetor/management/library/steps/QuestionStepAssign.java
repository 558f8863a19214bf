/*
 * Fills a list row from a question-and-answer step: the question becomes the title, then the
 * step's photo path goes into the holder and the shared photo setup shows or fetches the picture.
 */
package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.android.model.QAStep;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

class QuestionStepAssign extends AbsStepAssign {


	
	public void setDataForStep(Step step, ViewHolder holder, int position) {
		QAStep cStep = (QAStep) step;

		/* 
		 * Set the stuff to be displayed
		 */
		holder.header.setText(position + " (" +step.getId()+")");
		holder.title.setText(cStep.getQuestion());
		
		holder.photoFilePath = cStep.getPhotoPath();
		setupPhoto(holder);
	}
}
