/*
 * Serializable snapshot of one flow instance: its identifiers, a sync status and two arrays, one
 * of tree rows and one of context rows. String fields start as "" and id as -1, while both arrays
 * stay null until set. copy produces a new instance that carries only the string fields.
 */
package com.selmetor.framework.engine.dto;

import com.selmetor.framework.cloud.SelmetorSerializable;

public class FlowInstanceData implements SelmetorSerializable {
	
	private static final long serialVersionUID = 1632017908079589185L;
	
	private String instanceId = "";
	/**
	 * Starts at -1 rather than 0, and copy never overwrites it, so copies always report -1.
	 */
	private long id = -1L;
	private String treeFlowId = "";
	private String quexId = "";
	private String assignmentId = "";
	private String syncStatus = "";
	private FlowTreeRow[] flowTreeList;
	private FlowContextRow[] flowContextRows;
	
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	/**
	 * The stored array itself is returned, so changes a caller makes to it show up in this object.
	 */
	public FlowTreeRow[] getFlowTreeList() {
		return flowTreeList;
	}
	public void setFlowTreeList(FlowTreeRow[] flowTreeList) {
		this.flowTreeList = flowTreeList;
	}
	public FlowContextRow[] getFlowContextRows() {
		return flowContextRows;
	}
	public void setFlowContextRows(FlowContextRow[] flowContextRows) {
		this.flowContextRows = flowContextRows;
	}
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
	public String getQuexId() {
		return quexId;
	}
	public void setQuexId(String quexId) {
		this.quexId = quexId;
	}
	public String getSyncStatus() {
		return syncStatus;
	}
	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}
	public String getAssignmentId() {
		return assignmentId;
	}
	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	/**
	 * Only the five string fields are carried over; id stays -1 and both arrays stay null. A null
	 * argument yields an instance with all defaults, for example instanceId "" and id -1.
	 */
	public static FlowInstanceData copy(FlowInstanceData data){
		FlowInstanceData newData = new FlowInstanceData();
		
		if(data !=null){
		newData.setAssignmentId(data.assignmentId);
		newData.setInstanceId(data.instanceId);
		newData.setQuexId(data.quexId);
		newData.setSyncStatus(data.syncStatus);
		newData.setTreeFlowId(data.treeFlowId);
		}
		return newData;
	}
	
}
