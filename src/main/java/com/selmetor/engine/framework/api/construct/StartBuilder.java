/*
 * Step builder whose product is a new StartAction. It keeps only the step, ignores any context or
 * data passed in, and its build stages do nothing.
 */
package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.engine.framework.api.processable.StartAction;

import java.util.Map;

public class StartBuilder implements IfcStepBuilder<StartAction>
{
	@Override
	public StartAction getResult() {
		return startAction;
	}

	@Override
	public void setStep(Step step) {
		this.step = step;
	}

	@Override
	public void setContext(Context context)
	{
	}

	@Override
	public void setData(Map<String, String> data)
	{
	}

	@Override
	public void initialize()
	{
		// Each call replaces the previous action, so getResult returns the one from the latest
		// initialize.
		startAction = new StartAction();
	}

	@Override
	public void updateFromData() {

	}

	@Override
	public void buildStaticData() throws MissingFlowStep {

	}

	@Override
	public void identify() throws MissingFlowStep, MissingContext {

	}

	@Override
	public void setForward(boolean forwardFlag) {

	}

	@Override
	public void clear()
	{
		startAction = null;
		step = null;
	}

	private Step step;
	private StartAction startAction;

}
