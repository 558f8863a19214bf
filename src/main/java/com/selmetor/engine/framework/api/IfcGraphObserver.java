/*
 * Observer callbacks for a change to the whole flow and for steps added or removed.
 */
package com.selmetor.engine.framework.api;

import com.selmetor.engine.framework.api.model.Step;

public interface IfcGraphObserver extends IfcObserver {

	void flowChanged();

	void addedStep(Step step);

	void removedStep(Step step);

}
