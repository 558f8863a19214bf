/*
 * Fills a list row from a choice step: the header shows position and step id, the title the
 * question, and the description one dash-prefixed line per choice, and then the shared photo setup
 * runs.
 */
package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.android.model.ChoiceStep;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.engine.framework.api.model.Text;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

import java.util.List;

class ChoiceStepAssign extends AbsStepAssign {


	
	public void setDataForStep(Step step, ViewHolder holder, int position) {
		ChoiceStep cStep = (ChoiceStep) step;

		/* 
		 * Set the stuff to be displayed
		 */
		holder.header.setText(position + " (" +step.getId()+")");
		holder.title.setText(cStep.getQuestion());
		
		List<Text> choices = cStep.getChoices();
		StringBuilder sb = new StringBuilder(80);
		sb.append("");
		// Choices "Yes" and "No" give " - Yes\n - No\n"; an empty list leaves the description
		// blank.
		for (Text choice : choices) {
			sb
			.append(" - ")
			.append(choice.getValue())
			.append("\n");
		}
		holder.description.setText(sb.toString());

		holder.photoFilePath = cStep.getPhotoPath();
		setupPhoto(holder);
	}
}
