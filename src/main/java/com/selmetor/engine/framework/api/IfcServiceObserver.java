/*
 * Callbacks for requests to move to the next or the previous step.
 */
package com.selmetor.engine.framework.api;

public interface IfcServiceObserver {

	void onNextStepRequest();
	void onPreviousStepRequest();
}
