package com.selmetor.report.framework.android.data;

/**
 * The information that is provided through a point is expected to be integers. 
 *
 */
public class InfoGraphPoint {
	/**
	 * x and y feed the limit scans; the x labels are parsed as numbers by
	 * InfoGraphSeries.getXValueRange.
	 */
	public int x;
	public int y;
	public int z;
	public String xLabel = "";
	public String yLabel = ""; 
	public String zLabel = ""; 
	
	public InfoGraphPoint(){ 
	}
	
	
}
