package com.selmetor.engine.framework.api.processable;

import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;

import java.util.Map;

/**
 * First step of a flow; it does no work and keeps no data.
 */
public class StartAction implements IfcProcessable {
	private Map<String, String> data;
	private String setId;


	@Override
	public void setStepId(String contextualId) {
		this.setId = contextualId;
	}

	@Override
	public String getElementId() {
		// Always null, even after setStepId has been called.
		return null;
	}

	@Override
	public Map<String, String> getData() {
		return data;
	}

	@Override
	public void serviceClient(IfcServiceClient serviceClient) {
		// do nothing here as it is the first 
	}

	@Override
	public void copyDataFrom(IfcProcessable processable) {
		// do nothing here as it is the first 
	}
}
