/*
 * Holds one profile row as a plain bean, where each getter and setter reads or stores a field as
 * is. The not-null rule for name therefore holds only until setName is called with null.
 */
package com.selmetor.framework.cloud.profile;

import com.selmetor.framework.cloud.SelmetorSerializable;
import java.util.Date;

/**
 * A person's profile: a row of the profile table (personId is its server id). The name starts
 * empty because the column is not null.
 */
public class Profile implements SelmetorSerializable {
	private static final long serialVersionUID = -7063153838471617290L;

	/**
	 * A primitive long, so a profile that was never given an id reads as 0.
	 */
	private long id = 0;
	private String personId;
	/**
	 * EMPTY comes from SelmetorSerializable, since Profile neither declares nor imports that name.
	 */
	private String name = EMPTY;
	private String about;
	private String location;
	private String title;
	/**
	 * Only the path string is held here; nothing in this class opens or checks the file.
	 */
	private String photoPath;
	private String syncStatus;
	/**
	 * The Date is kept by reference, so later changes to the passed object show here too.
	 */
	private Date lastUpdated;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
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
}
