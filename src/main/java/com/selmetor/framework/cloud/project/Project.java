package com.selmetor.framework.cloud.project;

import com.selmetor.framework.cloud.SelmetorSerializable;
import java.util.Date;

/**
 * One project: a row of the projects table (projectId is its server id). An id of 0 or less marks a
 * project not yet stored locally. The cover path starts empty, so a new project can build a File on it.
 */
public class Project implements SelmetorSerializable {
	/**
	 * Fixed serialization version; changing it stops instances serialized earlier from being read
	 * back.
	 */
	private static final long serialVersionUID = -4391864431651186290L;

	private long id = 0;
	private String projectId;
	private String name;
	private String description;
	private String ownerId;
	private String status;
	private String coverImageFilePath = EMPTY;
	private Date createdOn;
	private Date startDate;
	private Date endDate;
	private Date lastUpdate;

	/**
	 * Returns a new object holding the same values; the copy can be changed without touching the
	 * original (the dates are shared, not cloned).
	 */
	public static Project copy(Project source) {
		// Every field must be listed here. A field added to the class but not copied comes back
		// with its default value in the copy.
		Project c = new Project();
		// The id is copied as well. A copy of a stored project still counts as stored, since its
		// id is above 0.
		c.id = source.id;
		c.projectId = source.projectId;
		c.name = source.name;
		c.description = source.description;
		c.ownerId = source.ownerId;
		c.status = source.status;
		c.coverImageFilePath = source.coverImageFilePath;
		// The four Date objects are shared, so calling setTime on a copy's date also changes the
		// original.
		c.createdOn = source.createdOn;
		c.startDate = source.startDate;
		c.endDate = source.endDate;
		c.lastUpdate = source.lastUpdate;
		return c;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCoverImageFilePath() {
		return coverImageFilePath;
	}

	public void setCoverImageFilePath(String coverImageFilePath) {
		this.coverImageFilePath = coverImageFilePath;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
