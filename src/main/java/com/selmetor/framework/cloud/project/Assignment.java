package com.selmetor.framework.cloud.project;

import com.selmetor.framework.cloud.NotifiedStates;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.profile.Profile;
import java.util.Date;

/**
 * A work given to a person: a row of the assignments table (assignmentId is its server id).
 * status is new, reviewed or done; notified holds one of the NotifiedStates values.
 */
public class Assignment implements SelmetorSerializable, NotifiedStates {
	/**
	 * Fixed serialization version; changing it stops instances serialized earlier from being read
	 * back.
	 */
	private static final long serialVersionUID = -1520949874458431006L;

	private long id = 0;
	private String assignmentId;
	private String personId;
	private String workId;
	private String status;
	private String syncStatus;
	private String assignedById;
	private String notified;
	private Date assignedOn;
	private Date lastUpdated;
	private Profile profile;

	/**
	 * Returns a new object holding the same values; the copy can be changed without touching the
	 * original (dates and the profile are shared, not cloned).
	 */
	public static Assignment copy(Assignment source) {
		// Every field must be listed here. A field added to the class but not copied comes back
		// with its default value in the copy.
		Assignment c = new Assignment();
		// source must not be null; reading source.id throws NullPointerException.
		c.id = source.id;
		c.assignmentId = source.assignmentId;
		c.personId = source.personId;
		c.workId = source.workId;
		c.status = source.status;
		c.syncStatus = source.syncStatus;
		c.assignedById = source.assignedById;
		c.notified = source.notified;
		c.assignedOn = source.assignedOn;
		c.lastUpdated = source.lastUpdated;
		// The Date objects and the profile are shared with the original. Calling setTime on a
		// copy's date, or changing its profile, also changes the original.
		c.profile = source.profile;
		return c;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getAssignedById() {
		return assignedById;
	}

	public void setAssignedById(String assignedById) {
		this.assignedById = assignedById;
	}

	public String getNotified() {
		return notified;
	}

	public void setNotified(String notified) {
		this.notified = notified;
	}

	public Date getAssignedOn() {
		return assignedOn;
	}

	public void setAssignedOn(Date assignedOn) {
		this.assignedOn = assignedOn;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
