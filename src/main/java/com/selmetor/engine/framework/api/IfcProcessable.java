/*
 * A built step action that carries an element id and a string data map, and that can be handed an
 * IfcServiceClient.
 */
package com.selmetor.engine.framework.api;

import java.util.Map;

public interface IfcProcessable {

	/**
	 * Dot-joined patterns with three and two numbered placeholders.
	 */
	public static final String THREE_PARAMS = "{0}.{1}.{2}";
	public static final String TWO_PARAMS = "{0}.{1}";

	void copyDataFrom(IfcProcessable other);

	String getElementId();

	void serviceClient(IfcServiceClient client);

	void setStepId(String eltId);

	Map<String, String> getData();

}
