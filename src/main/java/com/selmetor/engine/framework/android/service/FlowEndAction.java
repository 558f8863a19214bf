/*
 * After the base finish handling, closes the hosting activity only when the inherited context
 * reports no flow context, meaning the flow runs on its own.
 */
package com.selmetor.engine.framework.android.service;

import com.selmetor.engine.framework.android.Questionnaire;
import com.selmetor.engine.framework.api.IfcServiceClient;
import com.selmetor.engine.framework.api.processable.FinishAction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * End an activity when the flow ends if and only if run as an independent flow.
 */
public class FlowEndAction extends FinishAction {
	private static Logger logger = Logger.getLogger(
			FlowEndAction.class.getCanonicalName());

	@Override
	public void serviceClient(IfcServiceClient serviceClient) {
		super.serviceClient(serviceClient);

		if (!context.isFlowContextAvailable()) {
			// The client must be a Questionnaire here, or this cast throws ClassCastException.
			Questionnaire activity = (Questionnaire) serviceClient;
			activity.hideNav();
			activity.setCompleted(true);
			activity.finish();
			logger.log(Level.INFO, "Finishing activity.");
		}
	}
}
