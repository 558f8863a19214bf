/*
 * Holds the category, action and label strings for participant analytics events. Each user step
 * has an ACTION name, built by prefixing CATEGORY, and a readable LABEL.
 */
package com.selmetor.management.library.participant;

public interface ParticipantAnalytics {

	public static final String CATEGORY = "Participant";

	/**
	 * For example, ACTION_SIGNIN is "ParticipantSignIn" and ACTION_EDIT_DONE is
	 * "ParticipantEditDone".
	 */
	public static final String ACTION_SIGNIN = CATEGORY + "SignIn";
	public static final String LABEL_SIGNIN = "Participant SignIn";

	public static final String ACTION_NEW = CATEGORY + "New";
	public static final String LABEL_NEW = "New Participant Clicked";

	public static final String ACTION_NEW_DONE = CATEGORY + "NewCreated";
	public static final String LABEL_NEW_DONE = "New Participant Created";

	public static final String ACTION_EDIT = CATEGORY + "Edit";
	public static final String LABEL_EDIT = "Edit Participant CLicked";

	public static final String ACTION_EDIT_DONE = CATEGORY + "EditDone";
	public static final String LABEL_EDIT_DONE = "Edit Participant Done";

	public static final String ACTION_DELETE = CATEGORY + "Delete";
	public static final String LABEL_DELETE = "Deleted Participant";

	public static final String ACTION_UNDODELETE = CATEGORY + "UndoDelete";
	public static final String LABEL_UNDODELETE = "UndoDeleted Participant";

	/**
	 * Actions and labels come in pairs: ACTION_CLICK_ITEM is "ParticipantItemClicked", and its
	 * label is "Clicked Participant".
	 */
	public static final String ACTION_CLICK_ITEM = CATEGORY + "ItemClicked";
	public static final String LABEL_CLICK_ITEM = "Clicked Participant";

	public static final String ACTION_IMG_CLK = CATEGORY + "ImageClick";
	public static final String LABEL_CLICKED_IMG = "Clicked Participant Image";
}
