/*
 * Builder contract for one step's processable. setStep, setContext and setData supply the inputs;
 * StepDirector then calls initialize, identify, buildStaticData and updateFromData in that order.
 * clear drops the held references.
 */
package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

public interface IfcStepBuilder<T extends IfcProcessable> extends IfcBuilder<T>
{
	void setStep(Step step);

	void setContext(Context context);

	void setData(Map<String, String> data);

	void initialize();

	void setForward(boolean forwardFlag);

	void updateFromData() throws MissingContext;

	void buildStaticData() throws MissingFlowStep;

	void identify() throws MissingFlowStep, MissingContext;

	void clear();
}
