/*
 * Contract for an id getter and a setId that takes no argument.
 */
package com.selmetor.engine.framework.android.model;

public interface IfcFormComponent {
	public String getId();
	
	public void setId();
	
}
