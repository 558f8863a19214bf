/*
 * A flow step that keeps a running entry counter in the shared Context: processing raises the
 * context-wide "globalEntries" value to entryId plus one, unless a higher value is already stored,
 * then signals the service client. getData adds the step's own entryId under
 * "<stepId>.currentEntry". setContext must be called before serviceClient.
 */
package com.selmetor.engine.framework.api.processable;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.IfcProcessable;
import com.selmetor.engine.framework.api.IfcServiceClient;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEndAction implements IfcProcessable {
	public final static String KEY_ONGLOBAL_ENTRY = "globalEntries";
	public final static String KEY_THIS_ENTRY = "currentEntry";
	
	private Context context;
	private int entryId;
	
	private String stepIdentifier;
	private HashMap<String, String> data = new HashMap<String, String>();

	@Override
	public String getElementId() {
		return stepIdentifier;
	}

	@Override
	public Map<String, String> getData() {
		data.put(stepIdentifier + "." + KEY_THIS_ENTRY, String.valueOf(entryId));
		return data;
	}

	@Override
	public void serviceClient(IfcServiceClient serviceClient) {
		
		String currentGlobalEntry = String.valueOf(entryId+1);
		Object globalObject = context.get(KEY_ONGLOBAL_ENTRY);
		
		if (globalObject == null) {
			context.resolveKeyAndAddData(KEY_ONGLOBAL_ENTRY, currentGlobalEntry);
		}
		
		// The stored value is raised but never lowered. With entryId 4, a stored 3 or 5 becomes
		// "5" and a stored 7 stays. The stored object must parse as an int.
		if (globalObject != null && Integer.valueOf(globalObject.toString()).intValue() <= entryId+1) {
			context.resolveKeyAndAddData(KEY_ONGLOBAL_ENTRY, currentGlobalEntry);
		}
		
		serviceClient.taskProcessed();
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

	public int getEntryId() {
		return entryId;
	}

	public void setEntryId(int entryId) {
		this.entryId = entryId;
	}
}
