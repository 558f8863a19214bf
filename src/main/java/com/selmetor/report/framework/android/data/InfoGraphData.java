/*
 * Holds the series one chart shows, keyed by integer identifier in ascending order, along with its
 * title, type, type text and a settings map created on first use. Callers add series with put,
 * attach points with setPoints, and call normalizeSeries with a total before anything reads
 * normalizedValue, such as getValueAxisUpperBound or a holder's percent text. setKeyMap and the
 * two calculate methods fill shared min and max limit points from every series' points, while put
 * and setPoints leave those limits as they were.
 */
package com.selmetor.report.framework.android.data;

import com.selmetor.report.framework.android.build.ReportSetting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class InfoGraphData {
	private HashMap<String, ReportSetting> settings;
	/** 
	 * The title the graph view should have.. This text should be readable by users.
	 */
	private String title;
	
	/**
	 * This is the type that defines which view that represent the data most effectively. 
	 */
	private String type = "";
	private String typeText;

	/**
	 * A TreeMap, so iteration, and with it the order of legend key views in the holders, follows
	 * ascending identifier.
	 */
	private TreeMap<Integer, InfoGraphSeries> keyMap = new TreeMap<Integer, InfoGraphSeries>();
	private InfoGraphPoint minLimitPoint;
	private InfoGraphPoint maxLimitPoint;

	public String getTypeText() {
		return typeText;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public InfoGraphData() {
	}
	
	/**
	 * Putting an identifier that already exists replaces that series, dropping any points attached
	 * to it.
	 */
	public void put(int identifier, String legend, int magnitude, int colorStyle) { 
		InfoGraphSeries graphKey = new InfoGraphSeries(legend, magnitude, colorStyle); 
		keyMap.put(identifier, graphKey); 
	}
	
	/**
	 * Each series gets numericValue divided by total as a float: values 30 and 70 with total 100
	 * become 0.3 and 0.7, while a total of zero gives Infinity, or NaN for a zero value.
	 */
	public void normalizeSeries(int total) { 
		// Normalize the numeric values.. 
		Collection<InfoGraphSeries> values = keyMap.values(); 
		for (InfoGraphSeries infoGraphSeries : values) { 
			float normalValue = (float) infoGraphSeries.numericValue / total;
			infoGraphSeries.normalizedValue = normalValue;
		} 
	}

	/**
	 * Method for storing data points in the InfoGraph. 
	 * @param key
	 * @param points - value points that are used by the frame work to display data. 
	 */
	public void setPoints(int key, InfoGraphPoint[] points) {
		// An identifier with no series is ignored without error.
		InfoGraphSeries infoGraphSeries = this.keyMap.get(key);
		if(infoGraphSeries!=null){
			infoGraphSeries.setPoints(points);
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Method is used to limit the upper boundaries of the value axis on a graph.
	 * Set for 10% extra range for presentation purposes.  
	 */
	public String getValueAxisUpperBound() {
		// Reads normalizedValue, so normalizeSeries must run first; otherwise every value is still
		// 0 and the result is "0.0".
		Set<Integer> keySet = keyMap.keySet();
		double biggestValue = 0; 
		for (Integer aKey : keySet) { 
			InfoGraphSeries infoGraphKey = keyMap.get(aKey);
			double keyValue = Double.valueOf(infoGraphKey.normalizedValue); 
			if(biggestValue < keyValue){ 
				biggestValue = keyValue; 
			}
		}
		// A largest normalized value of 0.5 gives about 0.55; if no value is above 0 the bound
		// stays 0.
		double boundarySize = biggestValue*1.10; 
		return String.valueOf(boundarySize);
	}

	public int getSumOfValues() {
		Set<Integer> keySet = keyMap.keySet();
		int total = 0;
		for (Integer key : keySet) {
			InfoGraphSeries infoGraphKey = keyMap.get(key);
			total+=infoGraphKey.numericValue; 
		}
		
		return total;
	}
	
	/**
	 * Parses both strings and returns their ratio, not a value times 100: "25" and "200" give
	 * 0.125, and unparsable text throws NumberFormatException.
	 */
	public static float getPercentValue(String keySeriesSum, String valueSum){
		float keyValue = Float.valueOf(keySeriesSum); 
		float valueSumNbr = Float.valueOf(valueSum);
		float percent = keyValue/valueSumNbr; 
		return percent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public TreeMap<Integer, InfoGraphSeries> getKeyMap() {
		return keyMap;
	}

	/**
	 * Both limit points are recomputed, so every series in the new map needs its points set, since
	 * getPoints is iterated without a null check.
	 */
	public void setKeyMap(TreeMap<Integer, InfoGraphSeries> keyMap) {
		this.keyMap = keyMap;
		calculateMaxPoint();
		calculateMinPoint();
	}
	
	//Calculate the min point amongst the different series. 
	public InfoGraphPoint calculateMinPoint(){ 
		// The point object is reused, so a reference taken from getMinLimitPoint sees later
		// recalculations.
		if(minLimitPoint == null ){
			minLimitPoint = new InfoGraphPoint();
		}
		// Starting at the largest int lets the first point win; with no series or points both
		// coordinates stay at Integer.MAX_VALUE.
		minLimitPoint.x = Integer.MAX_VALUE;
		minLimitPoint.y = Integer.MAX_VALUE;
		Collection<InfoGraphSeries> allSeries = keyMap.values();
		for (InfoGraphSeries gSeries : allSeries) {
			for (InfoGraphPoint point : gSeries.getPoints()) {
				minLimitPoint.x = Math.min(minLimitPoint.x, point.x);
				minLimitPoint.y =  Math.min(minLimitPoint.y, point.y);
			}
		}
		return minLimitPoint;
	}

	public InfoGraphPoint calculateMaxPoint() { 
		if(maxLimitPoint == null ){
			maxLimitPoint = new InfoGraphPoint();
		}
		// With nothing to scan, both coordinates stay at Integer.MIN_VALUE.
		maxLimitPoint.x = Integer.MIN_VALUE;
		maxLimitPoint.y = Integer.MIN_VALUE;
		Collection<InfoGraphSeries> allSeries = keyMap.values();
		for (InfoGraphSeries gSeries : allSeries) {
			for (InfoGraphPoint point : gSeries.getPoints()) {
				maxLimitPoint.x = Math.max(maxLimitPoint.x, point.x);
				maxLimitPoint.y =  Math.max(maxLimitPoint.y, point.y);
			}
		}
		return maxLimitPoint;
	} 

	public InfoGraphPoint getMinLimitPoint() {
		return minLimitPoint;
	}
	
	public InfoGraphPoint getMaxLimitPoint() {
		return this.maxLimitPoint;
	}

	public void setTypeText(String string) {
		this.typeText = string;
		
	}

	public int seriesMaxNumericValue() {
		Collection<InfoGraphSeries> values = keyMap.values();
		// With no series, Integer.MIN_VALUE is returned.
		int highestValue = Integer.MIN_VALUE; 
		for (InfoGraphSeries infoGraphSeries : values) {
			int keyNumericValue = infoGraphSeries.numericValue;
			highestValue = Math.max(highestValue, keyNumericValue);
		}
		return highestValue;
	}

	public HashMap<String, ReportSetting> getSettings() {
		if(this.settings== null){ 
			this.settings = new HashMap<String, ReportSetting>(); 
		}
		return this.settings;
	} 
}
