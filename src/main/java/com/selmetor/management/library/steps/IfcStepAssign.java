package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.steps.StepArrayAdapter.ViewHolder;

/**
 * Fills a recycled adapter row from one step. Each implementation casts the step to its own type,
 * so callers must pick the binder by step type.
 */
public interface IfcStepAssign {

	/**
	 * This will assign the data to a step
	 * @param step takes the step as input
	 * @param holder temporary view holder from adapter
	 * @param position node number in flow
	 */
	public void setDataForStep(Step step, ViewHolder holder, int position);

	

	
}
