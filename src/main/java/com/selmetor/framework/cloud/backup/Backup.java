/*
 * Mutable record for one backup: the owner id and type, the user, a backup identifier, a display
 * name, a sync status string, the backup date and a numeric id. It implements SelmetorSerializable
 * and has only plain getters and setters, so each object field stays null until it is set.
 */
package com.selmetor.framework.cloud.backup;

import com.selmetor.framework.cloud.SelmetorSerializable;

import java.util.Date;

public class Backup implements SelmetorSerializable
{
	private static final long serialVersionUID = -2783952748205200402L;

	private Date backupDate;
	private String ownerId;
	private String ownerType;
	private String userId;
	private String backupId;
	private String name;
	private String syncStatus;
	
	/**
	 * Starts at -1 rather than 0, so a record whose id was never assigned can be told apart from
	 * one given id 0.
	 */
	private long id = -1;
		
	public String getOwnerId() {
		return ownerId;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setOwnerId(String owner) {
		this.ownerId = owner;
	}

	public void setBackupId(String backup) {
		this.backupId = backup;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public Date getBackupDate() {
		return backupDate;
	}

	public void setBackupDate(Date backupDate) {
		this.backupDate = backupDate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}
	
}
