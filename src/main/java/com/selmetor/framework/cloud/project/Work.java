package com.selmetor.framework.cloud.project;

import com.selmetor.framework.cloud.SelmetorSerializable;
import java.util.Date;

/**
 * One flow or notebook of a project: a row of the work table (workId is its server id).
 * createdOn defaults to the construction time, as Message does with dateSent.
 */
public class Work implements SelmetorSerializable {
	/**
	 * Fixed serialization version; changing it stops instances serialized earlier from being read
	 * back.
	 */
	private static final long serialVersionUID = 2870513530291547734L;

	private long id = 0;
	private String workId;
	private String flowId;
	private String description;
	private String projectId;
	private String name;
	private String createdById;
	private String status;
	private String flowType;
	private Date dueOn;
	/**
	 * Every new Work gets the construction time here. copy() and setCreatedOn overwrite it.
	 */
	private Date createdOn = new Date();
	private Date lastUpdate;

	/**
	 * Returns a new object holding the same values; the copy can be changed without touching the
	 * original (the dates are shared, not cloned).
	 */
	public static Work copy(Work source) {
		// Every field must be listed here. A field added to the class but not copied comes back
		// with its default value in the copy.
		Work c = new Work();
		c.id = source.id;
		c.workId = source.workId;
		c.flowId = source.flowId;
		c.description = source.description;
		c.projectId = source.projectId;
		c.name = source.name;
		c.createdById = source.createdById;
		c.status = source.status;
		c.flowType = source.flowType;
		c.dueOn = source.dueOn;
		// The Date objects are shared, so calling setTime on a copy's date also changes the
		// original.
		c.createdOn = source.createdOn;
		c.lastUpdate = source.lastUpdate;
		return c;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFlowType() {
		return flowType;
	}

	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}

	public Date getDueOn() {
		return dueOn;
	}

	public void setDueOn(Date dueOn) {
		this.dueOn = dueOn;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
