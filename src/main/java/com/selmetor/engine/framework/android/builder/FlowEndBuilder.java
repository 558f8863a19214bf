/*
 * Builds the FlowEndAction for a flow's Finish element. initialize creates the action with
 * whatever context is set at that moment. updateFromData sets the context again, this time
 * requiring one, and identify gives the action the Finish step's contextual id. Data and direction
 * are ignored.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.service.FlowEndAction;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.construct.MissingContext;
import com.selmetor.engine.framework.api.construct.MissingFlowStep;
import com.selmetor.engine.framework.api.model.Finish;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

/**
 * Builds the FlowEndAction of a flow's end element, which closes the activity of an independent
 * flow; the context is required.
 */
public class FlowEndBuilder implements IfcStepBuilder<FlowEndAction>
{
	private Context context;
	private Finish endstep;
	private FlowEndAction endAction;

	@Override
	public FlowEndAction getResult() {
		return endAction;
	}

	@Override
	public void buildStaticData() {
	}

	@Override
	public void updateFromData() throws MissingContext {
		// This check means the action always ends up with a context, even if initialize ran before
		// setContext.
		if (context == null) {
			throw new MissingContext("Instantiate the context");
		}
		endAction.setContext(context);
	}

	@Override
	public void identify() throws MissingFlowStep, MissingContext {
		if (context == null) {
			throw new MissingContext("Instantiate the context");
		}
		if (endstep == null) {
			throw new MissingFlowStep("You need to set the step");
		}
		// The id is derived the same way as for the fragment steps, through the context.
		endAction.setStepId(context.getContextualId(endstep));
	}

	@Override
	public void setForward(boolean forward) {
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setStep(Step step) {
		// The cast throws ClassCastException when the step is not a Finish.
		this.endstep = (Finish) step;
	}

	@Override
	public void initialize() {
		endAction = new FlowEndAction();
		// The context may still be null here if setContext is called later; updateFromData covers
		// that case.
		endAction.setContext(context);
	}

	@Override
	public void setData(Map<String, String> data) {
	}

	@Override
	public void clear() {
		context = null;
		endAction = null;
		endstep = null;
	}
}
