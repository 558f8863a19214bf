/*
 * Checked exception a step builder throws when a build stage needs a Step that was not set.
 */
package com.selmetor.engine.framework.api.construct;

public class MissingFlowStep extends Exception {


	private static final long serialVersionUID = 2618343334949682606L;

	public MissingFlowStep(String message) {
		super(message);
	}

}
