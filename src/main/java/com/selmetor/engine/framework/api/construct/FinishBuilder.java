/*
 * Builds a FinishAction for the flow's Finish step through the IfcStepBuilder stages. initialize
 * creates the action and hands it the current context. identify and updateFromData each throw
 * MissingContext when no context is set; identify also needs the step, sets the contextual step id
 * and sets the context again. buildStaticData and setForward do nothing, and the data map is
 * stored but never read.
 */
package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Finish;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.engine.framework.api.processable.FinishAction;

import java.util.Map;

public class FinishBuilder implements IfcStepBuilder<FinishAction>
{

	private Context context;
	private Map<String, String> data;
	private Finish endstep;
	private FinishAction feAction;

	@Override
	public FinishAction getResult() {
		return feAction;
	}

	@Override
	public void buildStaticData() throws MissingFlowStep {

	}

	@Override
	public void updateFromData() throws MissingContext {
		if(context == null)
		{
			throw new MissingContext("Instantiate the context");
		}
		feAction.setContext( context );
	}

	@Override
	public void identify() throws MissingFlowStep, MissingContext {
		if(context == null)
		{
			throw new MissingContext("Instantiate the context");
		}
		if(endstep == null)
		{
			throw new MissingFlowStep("You need to set the step");
		}
		String contextualId = context.getContextualId( endstep );
		feAction.setStepId( contextualId );
	}

	@Override
	public void setForward(boolean forward) {

	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void setStep(Step step) {
		// The cast means passing any Step other than a Finish throws ClassCastException here.
		this.endstep = (Finish) step;
	}

	@Override
	public void initialize()
	{
		feAction = new FinishAction();
		// The context may still be null at this point; updateFromData checks it and sets it again.
		feAction.setContext( context );
	}

	@Override
	public void setData(Map<String, String> data) {
		this.data = data;
	}

	@Override
	public void clear()
	{
		context = null;
		data = null;
		feAction = null;
		endstep = null;
	}

}
