/*
 * A plain value holder with no logic: both counts start at zero and the graph array stays null
 * until setGraphData is called.
 */
package com.selmetor.management.library.work;

import com.selmetor.report.framework.android.data.InfoGraphData;

/**
 * What the work report shows: assignment counts and one graph per step.
 */
public class WorkReportData {
	private int assignmentCount = 0;
	private int completedCount = 0;
	/**
	 * Null until set, so readers of getGraphData must handle null as well as an empty array.
	 */
	private InfoGraphData[] graphData;

	public int getAssignmentCount() {
		return assignmentCount;
	}

	public void setAssignmentCount(int assignmentCount) {
		this.assignmentCount = assignmentCount;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public void setCompletedCount(int completedCount) {
		this.completedCount = completedCount;
	}

	public InfoGraphData[] getGraphData() {
		return graphData;
	}

	public void setGraphData(InfoGraphData[] graphData) {
		this.graphData = graphData;
	}
}
