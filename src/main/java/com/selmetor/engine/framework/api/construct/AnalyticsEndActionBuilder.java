/*
 * Builds an AnalyticsEndAction for one step through the IfcStepBuilder stages. initialize creates
 * the action; identify requires a context and a step and sets the action's step id to the
 * contextual id; buildStaticData only checks that a step is set; updateFromData chooses the entry
 * id. setStep, setContext and setData must run before these stages, and clear drops all four held
 * references.
 */
package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.engine.framework.api.processable.AnalyticsEndAction;

import java.util.Map;

public class AnalyticsEndActionBuilder implements IfcStepBuilder<AnalyticsEndAction>
{
	@Override
	public AnalyticsEndAction getResult() {
		return analyticsEnd;
	}

	@Override
	public void setStep(Step step) {
		this.step = step;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;

	}

	@Override
	public void setData(Map<String, String> data) {
		this.data = data;

	}

	@Override
	public void initialize() {
		analyticsEnd = new AnalyticsEndAction();

	}

	@Override
	public void setForward(boolean forwardFlag) {
	}

	@Override
	public void updateFromData() throws MissingContext {
		// With a null data map, updateFromData sets neither an entry id nor a context on the
		// action.
		if(data != null )
		{
			String contextualId = context.getContextualId( step );
			// The key is the contextual id plus ".currentEntry", so contextual id "s1" gives
			// "s1.currentEntry".
			String entryKey = getKey(contextualId, "currentEntry");
			String entryId = data.get( entryKey );
			// A missing or empty entry falls back to the context's "globalEntries" value, read
			// through toString, or to 1 when the context has no such value. Integer.valueOf throws
			// NumberFormatException on non-numeric text.
			if( entryId == null || entryId.length() == 0)
			{
				if(context.has( "globalEntries" ))
				{
					Object object = context.get( "globalEntries" );
					entryId = object.toString();
					analyticsEnd.setEntryId( Integer.valueOf(entryId) );
				}
				else {
					analyticsEnd.setEntryId( 1 );
				}
			}
			else
			{
				analyticsEnd.setEntryId( Integer.valueOf(entryId) );
			}
			analyticsEnd.setContext(context);
		}
	}

	/**
	 * Joins an id and a suffix with a dot, as in "s1" + "x" giving "s1.x".
	 */
	public String getKey(String contextualId, String apex)
	{
		String key = contextualId + "." + apex;
		return key;
	}

	@Override
	public void buildStaticData() throws MissingFlowStep {
		if(step == null)
		{
			throw new MissingFlowStep("You need to set the step");
		}
	}

	@Override
	public void identify() throws MissingFlowStep, MissingContext {
		if(context == null)
		{
			throw new MissingContext("Instantiate the context");
		}
		if(step == null)
		{
			throw new MissingFlowStep("You need to set the step");
		}
		String contextualId = context.getContextualId( step );
		// The step id comes from the context, so the same step can get different ids under
		// different contexts.
		analyticsEnd.setStepId( contextualId );
	}

	@Override
	public void clear()
	{
		context = null;
		data = null;
		analyticsEnd = null;
		step = null;
	}

	// end action.
	private AnalyticsEndAction analyticsEnd;
	private Map<String,String> data;
	private Context context;
	private Step step;

}
