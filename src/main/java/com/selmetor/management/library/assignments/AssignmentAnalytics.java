/*
 * Names the analytics events for assignment screens: each ACTION_ string is an event action paired
 * with the LABEL_ string after it, all under the single CATEGORY value.
 */
package com.selmetor.management.library.assignments;

public interface AssignmentAnalytics {

	
	/**
	 * Interface fields are implicitly public, static and final, so any class can read these
	 * without implementing the interface.
	 */
	static final String ACTION_EDIT_DONE = "AssignmentEditDone";
	static final String LABEL_EDIT_DONE = "Edit Assignment Done";
	static final String ACTION_NEW = "AssignmentNew";
	static final String LABEL_NEW = "New Assignment Clicked";
	static final String ACTION_EDIT = "AssignmentEdit";
	static final String LABEL_EDIT = "Edit Assignment CLicked";
	static final String ACTION_DELETE = "AssignmentDelete";
	static final String LABEL_DELETE = "Deleted Assignment";
	static final String ACTION_UNDODELETE = "AssignmentUndoDelete";
	static final String LABEL_UNDODELETE = "UndoDeleted Assignment";
	static final String ACTION_SIGNIN = "AssignmentSignIn";
	static final String LABEL_SIGNIN = "Assignment SignIn";
	static final String ACTION_NEW_DONE = "AssignmentNewCreated";
	static final String LABEL_NEW_DONE = "New Assignment Created";
	static final String ACTION_IMG_CLK = "AssignmentImageClick";
	static final String LABEL_CLICKED_IMG = "Clicked Assignment Image";
	static final String ACTION_CLICK_ITEM = "AssignmentItemClicked";
	static final String LABEL_CLICK_ITEM = "Clicked Assignment";
	/**
	 * Shared category for every action and label pair above.
	 */
	static final String CATEGORY = "Assignment";
	
}
