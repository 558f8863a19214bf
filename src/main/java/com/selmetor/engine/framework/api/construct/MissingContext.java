/*
 * Checked exception a step builder throws when a build stage needs a Context that was not set.
 */
package com.selmetor.engine.framework.api.construct;

public class MissingContext extends Exception {


	private static final long serialVersionUID = -2137215671727025047L;

	public MissingContext(String message) {
		super(message);
	}

}
