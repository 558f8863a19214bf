/*
 * Holds one template row as a plain bean whose getters and setters pass values through unchecked.
 * Unlike Project, it has no copy method and leaves coverImageFilePath null until it is set. It
 * carries two kinds of id, the local long id and the string templateId. createFileId only names
 * the JSON file and does not hold its content.
 */
package com.selmetor.framework.cloud.project;

import com.selmetor.framework.cloud.SelmetorSerializable;
import java.util.Date;

/**
 * A project template: a row of the template table (templateId is its server id, createFileId the
 * file id of its JSON).
 */
public class Template implements SelmetorSerializable {
	private static final long serialVersionUID = 8413957213036419581L;

	/**
	 * A primitive long, so a template that was never given a local id reads as 0.
	 */
	private long id = 0;
	private String templateId;
	private String name;
	private String description;
	private String coverImageFilePath;
	private String createdBy;
	private String syncStatus;
	private String category;
	/**
	 * A single String; nothing here splits it into separate tags.
	 */
	private String tags;
	private String createFileId;
	/**
	 * A double, so costs carry binary rounding: 0.1 + 0.2 gives 0.30000000000000004, and equality
	 * tests on it can fail.
	 */
	private double cost;
	/**
	 * Stored and returned by reference, with no copy made on either side.
	 */
	private Date createdOn;
	private Date lastUpdate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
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

	public String getCoverImageFilePath() {
		return coverImageFilePath;
	}

	public void setCoverImageFilePath(String coverImageFilePath) {
		this.coverImageFilePath = coverImageFilePath;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getCreateFileId() {
		return createFileId;
	}

	public void setCreateFileId(String createFileId) {
		this.createFileId = createFileId;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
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
