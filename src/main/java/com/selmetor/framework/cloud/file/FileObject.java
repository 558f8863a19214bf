/*
 * Holds one file record as a plain bean whose getters and setters move values in and out without
 * checks. The local File is kept beside the record, but the JsonIgnore marks on the field and on
 * both accessors keep it out of JSON. A record read back from JSON therefore has a null file until
 * setFile is called.
 */
package com.selmetor.framework.cloud.file;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmetor.framework.cloud.SelmetorSerializable;
import java.io.File;
import java.util.Date;

/**
 * The record of one file under the workspace directory: a row of the fileobject table. ownerType is
 * the canonical class name of the owner. The local File is not sent.
 */
public class FileObject implements SelmetorSerializable {
	private static final long serialVersionUID = 5570930385624735152L;

	/**
	 * A primitive long, so a record that was never given an id reads as 0 rather than null.
	 */
	private long id = 0;
	private String fileId;
	private String name;
	private String ownerId;
	private String ownerType;
	private String relativeFilePath;
	private String syncStatus;
	private Date lastUpdated;
	@JsonIgnore
	private File file;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@JsonIgnore
	public File getFile() {
		return file;
	}

	/**
	 * This setter is marked too, so Jackson does not treat it as a property to fill while reading.
	 */
	@JsonIgnore
	public void setFile(File file) {
		this.file = file;
	}
}
