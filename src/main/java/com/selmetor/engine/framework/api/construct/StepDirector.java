/*
 * Runs one step builder through its stages and reports whether they all completed: initialize
 * first, then identify, buildStaticData and updateFromData.
 */
package com.selmetor.engine.framework.api.construct;

import com.selmetor.engine.framework.api.IfcProcessable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StepDirector implements IfcDirector
{
	static Logger logger = Logger.getLogger(StepDirector.class.getCanonicalName());

	private IfcStepBuilder<? extends IfcProcessable> builder;

	public StepDirector(IfcStepBuilder<? extends IfcProcessable> bldr)
	{
		this.builder = bldr;
	}

	@Override
	public boolean construct() {
		// Director sequence of building stepper

		boolean success = false;
		// initialize runs outside the try, so anything it throws reaches the caller instead of
		// being logged.
		builder.initialize();

		// The stages stop at the first MissingFlowStep or MissingContext; that exception is logged
		// as severe and construct returns false.
		try {
			builder.identify();
			builder.buildStaticData();
			builder.updateFromData();
			success = true;
		} catch (MissingFlowStep e) {
			logger.log(Level.SEVERE, "Missing Step!", e);
		} catch (MissingContext e) {
			logger.log(Level.SEVERE, "Missing Context!", e);
		}

		return success;
	}


}
