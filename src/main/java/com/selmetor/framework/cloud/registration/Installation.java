/*
 * Registration record for one installation, holding its id, owner id, auth token, push id, an
 * active flag, and the install and last-activity dates. The constructor sets both dates to the
 * current time and marks the installation active.
 */
package com.selmetor.framework.cloud.registration;

import java.util.Date;

public class Installation {
	private Date installOn;
	private Date lastActivityOn;
	private boolean active;
	
	private String id = "";
	private String ownerId = "";
	/**
	 * Only the auth token defaults to null; the other string fields default to empty strings.
	 * Callers must therefore check it for null before using it.
	 */
	private String authToken = null;
	private String pushId = "";
	
	public Installation(){
		this.installOn = new Date();
		this.lastActivityOn = new Date();
		this.active=true;
	}
	
	public Date getInstallOn() {
		return installOn;
	}
	public void setInstallOn(Date installOn) {
		this.installOn = installOn;
	}
	public Date getLastActivityOn() {
		return lastActivityOn;
	}
	public void setLastActivityOn(Date lastActivityOn) {
		this.lastActivityOn = lastActivityOn;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String push_id) {
		this.pushId = push_id;
	}
	
}
