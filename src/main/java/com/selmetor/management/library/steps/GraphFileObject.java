package com.selmetor.management.library.steps;

import com.selmetor.engine.framework.api.graph.Graph;

/**
 * One flow file held by GraphFileCacheAdapter: its graph, the file name, and the project and work
 * it belongs to. state is 0 when new, 1 while in use and 2 when done (dropped on the next save).
 */
public class GraphFileObject {
	private Graph graph;
	private String fileId;
	private String projectId;
	private String workId;
	/**
	 * Starts at 0 (new).
	 */
	private int state = 0;

	public Graph getGraph() {
		return graph;
	}

	public void setGraph(Graph graph) {
		this.graph = graph;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public int getState() {
		return state;
	}

	/**
	 * Any int is stored unchecked; 0, 1 and 2 are the only meanings given, so keep to them.
	 */
	public void setState(int state) {
		this.state = state;
	}
}
