/*
 * A terminal flow step. Processing marks its data with finished=true, merges that map into the
 * shared Context, then removes the current flow context and logs what the removal returned.
 * setContext must be called first.
 */
package com.selmetor.engine.framework.api.processable;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FinishAction implements IfcProcessable {
	private static Logger logger = Logger.getLogger(FinishAction.class.getCanonicalName());
	
	protected Context context;
	
	private String stepIdentifier;
	private HashMap<String, String> data = new HashMap<String, String>();

	@Override
	public String getElementId() {
		return stepIdentifier;
	}

	@Override
	public Map<String, String> getData() {
		// Returns the live map, so after processing it holds the finished entry.
		return data;
	}

	@Override
	public void serviceClient(IfcServiceClient serviceClient) {
		data.put("finished", "true");
		context.updateContextData(data);
		
		String finishedContext = context.removeFlowContext();
		logger.log(Level.INFO, "Reached the end of the flow: "+finishedContext);
	}

	@Override
	public void setStepId(String contextualId) {
		this.stepIdentifier = contextualId;
	}

	@Override
	public void copyDataFrom(IfcProcessable processable) {
		// this will not be copied
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
