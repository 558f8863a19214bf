/*
 * Result object of the preview loader. It carries the assignment that was loaded, the preview
 * nodes collected from its flow instances, and the flow context. The context stays null unless
 * some instance has a non-empty flow context, and with several instances the last one set wins.
 */
package com.selmetor.management.library.assignments;

import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.framework.cloud.project.Assignment;

import java.util.List;

public class AssignmentPreviewData {
	private List<PreviewNode> node;
	private Assignment assignment;
	private Context context;

	public List<PreviewNode> getNode() {
		return node;
	}
	public void setNode(List<PreviewNode> node) {
		this.node = node;
	}
	public Assignment getAssignment() {
		return assignment;
	}
	public void setAssignment(Assignment assignment) {
		this.assignment = assignment;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
}
