/*
 * Constants naming one flow-type key and the four string values it may take.
 */
package com.selmetor.engine.framework.api;

public interface IfcFlowTypes {

	String KEY_FLOWTYPE = "com.selmetor.flowtype";
	String FLOWTYPE_JOURNAL = "journal";
	String FLOWTYPE_NOTEBOOK = "notes";
	String FLOWTYPE_KIOSK = "kiosk";
	String FLOWTYPE_PLAIN = "plain";
}
