/*
 * Builds the FlowStartAction of a flow's start element. Every setter and fill method is empty, so
 * the result depends only on initialize, which creates the action, and clear, which drops it.
 * getResult returns null before initialize and after clear.
 */
package com.selmetor.engine.framework.android.builder;

import com.selmetor.engine.framework.android.service.FlowStartAction;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.construct.IfcStepBuilder;
import com.selmetor.engine.framework.api.model.Step;

import java.util.Map;

/**
 * Builds the no-op FlowStartAction of a flow's start element; context and data are ignored.
 */
public class FlowStartBuilder implements IfcStepBuilder<FlowStartAction>
{
	private FlowStartAction startAction;

	@Override
	public FlowStartAction getResult() {
		return startAction;
	}

	@Override
	public void setStep(Step step) {
	}

	@Override
	public void setContext(Context context) {
	}

	@Override
	public void setData(Map<String, String> data) {
	}

	@Override
	public void initialize() {
		startAction = new FlowStartAction();
	}

	@Override
	public void updateFromData() {
	}

	@Override
	public void buildStaticData() {
	}

	@Override
	public void identify() {
	}

	@Override
	public void setForward(boolean forwardFlag) {
	}

	@Override
	public void clear() {
		startAction = null;
	}
}
