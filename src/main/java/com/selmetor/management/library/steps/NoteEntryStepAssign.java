/*
 * Fills a list row for a note entry with only the position and a fixed title, then runs the photo
 * setup on whatever path the holder already has.
 */
package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

public class NoteEntryStepAssign extends AbsStepAssign {

	public void setDataForStep(Step step, final ViewHolder holder, int position) {
		holder.header.setText(position + "");
		holder.title.setText("Note Entry!");
		setupPhoto(holder);
	}

}
