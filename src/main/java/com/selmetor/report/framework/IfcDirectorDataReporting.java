package com.selmetor.report.framework;

/**
 * Director for data reporting process
 */
public interface IfcDirectorDataReporting {

	/**
	 * To control the data building process
	 * 
	 * @return true if built is successful; otherwise false
	 */
	public boolean constructReportData();
	
}
