/*
 * Holds constant strings and numbers used to tag analytics events from the project screens. There
 * is one category, labels describing each user step, matching action names, and two numeric
 * values. No code is shown here that sends them.
 */
package com.selmetor.management.library.project;

public interface ProjectAnalytics
{
	public static final String CATEGORY = "Project";
	public static final String LABEL_NEW = "New Project Clicked";
	public static final String LABEL_EDIT = "Edit Project CLicked";
	public static final String LABEL_DELETE = "Deleted Project";
	public static final String LABEL_QUIT = "Quit Project";
	public static final String LABEL_NEW_DONE = "New Project Created";
	public static final String LABEL_EDIT_DONE = "Edit Project Done";
	public static final String LABEL_QUIT_DONE = "Quit Project Done";
	public static final String LABEL_CLICK_ITEM = "Clicked Project";
	public static final String LABEL_CLICKED_IMG = "Clicked Project Image";
	
	/**
	 * Action names pair with the labels above, for example ACTION_QUIT with LABEL_QUIT and
	 * ACTION_QUIT_DONE with LABEL_QUIT_DONE.
	 */
	public static final String ACTION_NEW = "ProjectNew";
	public static final String ACTION_EDIT = "ProjectEdit";
	public static final String ACTION_DELETE = "ProjectDelete";
	public static final String ACTION_QUIT = "ProjectQuit";
	public static final String ACTION_NEW_DONE = "ProjectNewCreated";
	public static final String ACTION_EDIT_DONE = "ProjectEditDone";
	public static final String ACTION_QUIT_DONE = "ProjectQuitDone";
	public static final String ACTION_IMG_CLK = "ProjectImageClick";
	public static final String ACTION_CLICK_ITEM = "ProjectItemClicked";
	
	
	/**
	 * The numeric values 1 and 2 tell the two new-project buttons apart.
	 */
	public static final long VALUE_NEW_BTN_PRIM = 1;
	public static final long VALUE_NEW_BTN_SEC = 2;
}
