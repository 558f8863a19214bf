package com.selmetor.framework.cloud.project;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.profile.Profile;
import java.util.Date;

/**
 * A person's membership of a project: a row of the participant table (participantId is its server id).
 * status is joined or invited, rights full or user. dateJoined defaults to the construction time.
 */
public class Participant implements SelmetorSerializable {
	/**
	 * Fixed serialization version; changing it stops instances serialized earlier from being read
	 * back.
	 */
	private static final long serialVersionUID = 6198402275917360443L;

	private long id = 0;
	private String participantId;
	private String personId;
	private String projectId;
	private String status;
	private String syncStatus;
	private String rights;
	/**
	 * Every new Participant gets the construction time here. copy() and setDateJoined overwrite
	 * it, and setDateJoined also accepts null.
	 */
	private Date dateJoined = new Date();
	private Profile profile;
	/**
	 * Named lastUpdate, unlike lastUpdated in Assignment and Profile; the accessor names follow
	 * the field name.
	 */
	private Date lastUpdate;

	/**
	 * Returns a new object holding the same values; the copy can be changed without touching the
	 * original (dates and the profile are shared, not cloned).
	 */
	public static Participant copy(Participant source) {
		// Every field must be listed here. A field added to the class but not copied comes back
		// with its default value in the copy.
		Participant c = new Participant();
		c.id = source.id;
		c.participantId = source.participantId;
		c.personId = source.personId;
		c.projectId = source.projectId;
		c.status = source.status;
		c.syncStatus = source.syncStatus;
		c.rights = source.rights;
		// The Date objects and the profile are shared, so changing them through the copy also
		// changes the original.
		c.dateJoined = source.dateJoined;
		c.profile = source.profile;
		c.lastUpdate = source.lastUpdate;
		return c;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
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

	public String getRights() {
		return rights;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}

	public Date getDateJoined() {
		return dateJoined;
	}

	public void setDateJoined(Date dateJoined) {
		this.dateJoined = dateJoined;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
