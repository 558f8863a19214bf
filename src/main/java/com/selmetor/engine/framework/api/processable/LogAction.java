package com.selmetor.engine.framework.api.processable;

import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A basic action that just logs smth. This action demonstrates how to implement the action.
 */
public class LogAction implements IfcProcessable {
	/**
	 * Logs through java.util.logging under this class's canonical name.
	 */
	private static Logger logger = Logger.getLogger(LogAction.class.getCanonicalName());
	
	/**
	 * Never assigned in this class, so getData returns null unless another class sets it.
	 */
	private Map<String, String> data;
	private String stepId;
	private String text;
	
	@Override
	public String getElementId() {
		return stepId;
	}

	@Override
	public Map<String, String> getData() {
		return this.data;
	}

	@Override
	public void serviceClient(IfcServiceClient serviceClient) {
		// Logs the concrete client class so a run can be traced to the client that drove it.
		logger.log(Level.INFO, "Executing "+stepId+" for client "+serviceClient.getClass().getCanonicalName());
		// Logs a fixed message; the text field is not included.
		logger.log(Level.INFO, "Text from flow description");
		
		/* and we are done -> signal the service client that the task is processed */
		serviceClient.taskProcessed();
	}

	@Override
	public void setStepId(String contextualId) {
		this.stepId = contextualId;
	}

	@Override
	public void copyDataFrom(IfcProcessable processable) {
		// just do nothing
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
