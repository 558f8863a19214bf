package com.selmetor.framework.engine.dto;

import com.selmetor.framework.cloud.SelmetorSerializable;

/**
 * Serialisable row of a flow instance's context: one resolved context key with its value. String
 * fields default to "" like those of FlowTreeRow.
 */
public class FlowContextRow implements SelmetorSerializable {

	/**
	 * Fixed serialization version; changing it stops instances serialized earlier from being read
	 * back.
	 */
	private static final long serialVersionUID = 4127906391532850218L;

	private long id;
	/**
	 * A fresh row returns "" rather than null from every getter until set. The setters still
	 * accept null.
	 */
	private String flowId = "";
	/**
	 * Stored in the column named "case_id".
	 */
	private String instanceId = "";
	/**
	 * The full resolved key, e.g. "flowid.s1.answer".
	 */
	private String contextId = "";
	private String value = "";

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getFlowId() {
		return flowId;
	}
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getContextId() {
		return contextId;
	}
	public void setContextId(String contextId) {
		this.contextId = contextId;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

}
