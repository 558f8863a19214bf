/*
 * Serializable value holder for one flow tree row. It has a numeric id and seven string fields,
 * with only getters and setters and no other logic. FlowInstanceData holds an array of these rows.
 */
package com.selmetor.framework.engine.dto;

import com.selmetor.framework.cloud.SelmetorSerializable;

public class FlowTreeRow implements SelmetorSerializable {
	
	private static final long serialVersionUID = -6057880203402495212L;
	
	/**
	 * Has no initializer, so it defaults to 0, unlike the -1 that FlowInstanceData uses.
	 */
	private long id;
	/**
	 * Every string field starts as "" so its getter returns non-null until a setter stores null.
	 */
	private String treeFlowId = "";
	private String edgeId = "";
	private String parentTreeFlowId = "";
	private String instanceId = "";
	private String flowId = "";
	private String responseId = "";
	private String responseVal = "";

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getTreeFlowId() {
		return treeFlowId;
	}
	public void setTreeFlowId(String treeFlowId) {
		this.treeFlowId = treeFlowId;
	}
	public String getEdgeId() {
		return edgeId;
	}
	public void setEdgeId(String edgeId) {
		this.edgeId = edgeId;
	}
	public String getParentTreeFlowId() {
		return parentTreeFlowId;
	}
	public void setParentTreeFlowId(String parentTreeFlowId) {
		this.parentTreeFlowId = parentTreeFlowId;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getFlowId() {
		return flowId;
	}
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}
	public String getResponseId() {
		return responseId;
	}
	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}
	public String getResponseVal() {
		return responseVal;
	}
	public void setResponseVal(String responseVal) {
		this.responseVal = responseVal;
	}
	
}
