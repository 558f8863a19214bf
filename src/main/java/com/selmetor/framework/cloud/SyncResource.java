/*
 * Tracks one record's synchronization: its local, cloud and sync ids, the installation and type it
 * belongs to, and a status string. The constants name status values, though setStatus accepts any
 * string.
 */
package com.selmetor.framework.cloud;

public class SyncResource {
	public final static String UPDATE = "update";
	public final static String NEW = "update";
	public static final String SYNCED = "synced";
	public static final String LOCAL_NEW = "new";
	public static final String DUPLICATE = "duplicate";

	public static final String JUST_DELETE = "just_delete";
	public static final String DELETE = "delete";

	public static final String MARKED_FOR_DEL = "marked_for_deletion";
	public static final String PARTIAL_UPDATE = "partial";

	/**
	 * All fields start as empty strings rather than null, so the getters return "" until a setter
	 * runs.
	 */
	private String syncId = "";
	private String cloudId = "";
	private String localId = "";
	private String status = "";
	private String installationId = "";
	private String type = "";

	public String getSyncId() {
		return this.syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public String getCloudId() {
		return this.cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getLocalId() {
		return this.localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getInstallationId() {
		return this.installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
