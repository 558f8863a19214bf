package com.selmetor.engine.framework.api.construct;

/**
 * Runs a builder's steps in order and reports whether they all succeeded.
 */
public interface IfcDirector
{

	/*
	 * Graph or stepper director runs thru all the steps through the builder
	 * interface and creates the model at the end. setting and getting of result
	 * value is not within the scope of this interface.
	 */
	boolean construct();

}
