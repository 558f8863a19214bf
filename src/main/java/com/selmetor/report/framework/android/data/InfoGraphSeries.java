package com.selmetor.report.framework.android.data;

/**
 * One graph series: a legend, a fixed value and color, plus point stats worked out whenever points
 * are set.
 */
public class InfoGraphSeries {
	
	private InfoGraphPoint maxPoint;
	private InfoGraphPoint minPoint;
	public final String legend; 
	public final int numericValue;
	public final Integer colorResourceId;
	private InfoGraphPoint[] points; 
	public float normalizedValue;
	private long average;
	private long seriesSum;

	public InfoGraphPoint getMinPoint() {
		return minPoint;
	}

	public void setMinPoint(InfoGraphPoint minPoint) {
		this.minPoint = minPoint;
	}

	public InfoGraphPoint getMaxPoint() {
		return maxPoint;
	}

	public InfoGraphSeries(String keyText, int magnitude, Integer colorType) { 
		this.legend = keyText; 
		this.numericValue = magnitude; 
		this.colorResourceId = colorType;
	} 
	
	public InfoGraphPoint[] getPoints() {
		return points;
	}

	/**
	 * The stats are worked out once here; changing points inside the array later leaves them
	 * stale.
	 */
	public void setPoints(InfoGraphPoint[] points) {
		this.points = points; 
		calculateMinMaxPoints(points);
		calculcateSumAverage(points);
	}
	
	/**
	 * Tracks y only, and keeps the first point found with the highest or lowest y. An empty array
	 * leaves the earlier min and max points in place.
	 */
	public void calculateMinMaxPoints(InfoGraphPoint[] points) { 
		int highestValue = Integer.MIN_VALUE; 
		int lowestValue = Integer.MAX_VALUE; 

		for (InfoGraphPoint infoGraphPoint : points) {
			if(infoGraphPoint.y > highestValue){
				int y = infoGraphPoint.y;
				highestValue = Math.max(highestValue, y);
				this.maxPoint = infoGraphPoint ; 
			}
			if(infoGraphPoint.y < lowestValue){
				int y = infoGraphPoint.y;
				lowestValue = Math.min(lowestValue, y);
				this.minPoint = infoGraphPoint; 
			}
		}
	}
	
	/**
	 * A long sum keeps large int y values from overflowing. The average is whole-number division,
	 * e.g. a sum of 7 over 2 points gives 3.
	 */
	public void calculcateSumAverage(InfoGraphPoint[] points) {
		if(points == null || points.length == 0){
			return; 
		}
		long sumBuffer = 0; 
		for (InfoGraphPoint infoGraphPoint : points) {
			sumBuffer += infoGraphPoint.y;
		}
		
		setSeriesSum(sumBuffer);
		this.average = this.getSeriesSum() / points.length;
	}
	
	public long getAverage() {
		return this.average;
	}
	
	public long getSeriesSum() {
		return seriesSum;
	}

	public void setSeriesSum(long seriesSum) {
		this.seriesSum = seriesSum;
	}

	/**
	 * Assumes the points are sorted by x; gives last x minus first x.
	 */
	public int getXRange() {
		if(points.length != 0){
			InfoGraphPoint startingPoint = points[0]; //First point is the starting point. 
			InfoGraphPoint endingPoint = points[points.length-1]; //last point defines the latest 
			int lowMostPoint = startingPoint.x;  
			int highestPoint = endingPoint.x;
			return  highestPoint - lowMostPoint; 
		}else{ 
			return 0; 
		}
	} 
	
	public long getXValueRange() {
		if(points.length==0){
			return 0; 
		}else{ 
			// Both x labels must parse as long, or NumberFormatException is thrown.
			return Long.valueOf(points[points.length-1].xLabel) - Long.valueOf(points[0].xLabel);
		}
	} 
	
	/**
	 * Method for determining the value difference between x-points for the series.. 
	 * @return 0 if no points have been registered or if only one point is registered.
	 */
	public int getIntervalLength() { 
		if(points.length > 1){ 
			InfoGraphPoint startingPoint = points[0]; //First point is the starting point. 
			InfoGraphPoint secondPoint = points[1];
			// Second x minus first x, so points sorted by rising x give a positive result.
			return secondPoint.x - startingPoint.x; 
		}else{ 
			return 0; 
		}
	} 
}
