/*
 * Yes and no status strings, as implicitly public static constants.
 */
package com.selmetor.framework.cloud;

public interface NotifiedStates {
	
	final static String STATUS_YES = "yes";
	final static String STATUS_NO = "no";

}
