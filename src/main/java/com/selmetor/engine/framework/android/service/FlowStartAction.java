package com.selmetor.engine.framework.android.service;

import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;

import java.util.Map;

/**
 * A no-op processable used for the start element of a flow.
 */
public class FlowStartAction implements IfcProcessable {

	/**
	 * Every method is empty or returns null, so callers must accept null ids and data from this
	 * step.
	 */
	public FlowStartAction() {
	}

	@Override
	public String getElementId() {
		return null;
	}

	@Override
	public void copyDataFrom(IfcProcessable input) {
	}

	@Override
	public Map<String, String> getData() {
		return null;
	}

	@Override
	public void serviceClient(IfcServiceClient serviceClient) {

	}

	@Override
	public void setStepId(String contextualId) {
		// do nothing

	}

}
