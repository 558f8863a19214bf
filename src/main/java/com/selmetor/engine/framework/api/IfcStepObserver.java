/*
 * Observer callback for a change to a single step.
 */
package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.model.Step;

public interface IfcStepObserver extends IfcObserver {

	void modifiedStep(Step step);

}
