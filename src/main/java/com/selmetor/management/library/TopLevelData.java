package com.selmetor.management.library;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;

import java.util.Date;

/**
 * Root class for the portfolio level data
 */
public class TopLevelData {
    /** Profile for the current user */
    private Profile profile;
    /** Count of user's unread messages. */
    private String messageCount="";
    /**Last sync date. */
    private Date lastSync = null;
    /**Array of local projects */
    private Project[] projects;
	/**
	 * As filled by TopLevelDataLoader: the non-deleted templates, with featured ones first.
	 */
	private Template[] templates;
	private Template[] featured;
    /**
     * Profile for the current user
     * @return
     */
    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Holds the count as text; it is "" until set.
     */
    public String getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(String messageCount) {
        this.messageCount = messageCount;
    }
    /**
     * Null when no sync has been recorded.
     */
    public Date getLastSync() {
        return lastSync;
    }
    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }
	public Project[] getProjects() {
		return projects;
	}
	public void setProjects(Project[] projects) {
		this.projects = projects;
	}
	public Template[] getTemplates() {
		return templates;
	}
	public void setTemplates(Template[] templates) {
		this.templates = templates;
	}
	public Template[] getFeatured() {
		return featured;
	}
	public void setFeatured(Template[] featured) {
		this.featured = featured;
	}
}
