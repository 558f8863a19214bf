/*
 * Step builder whose product is a new LogAction. It stores the step, context and data it is given,
 * but every build stage is empty, so the result receives nothing from them.
 */
package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.engine.framework.api.processable.LogAction;

import java.util.Map;

public class LogBuilder implements IfcStepBuilder<LogAction>
{
	@Override
	public LogAction getResult() {
		return logAction;
	}

	@Override
	public void setStep(Step step) {
		this.step = step;
	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void setData(Map<String, String> data)
	{
		this.data = data;
	}

	@Override
	public void initialize()
	{
		// Each call replaces the previous action, so getResult returns the one from the latest
		// initialize.
		logAction = new LogAction();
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
		// clear resets the step, data and action references; the context field keeps its value.
		step = null;
		data = null;
		logAction = null;
	}

	private Step step;
	private Map<String,String> data;
	private Context context;
	private LogAction logAction;

}
