/*
 * String constants for analytics events about steps: one category plus action and label pairs for
 * creating, editing, deleting, undoing a delete, clicking an image and clicking an item.
 */
package com.selmetor.management.library.steps;

public interface StepAnalytics
{

    // Category
    public static final String CATEGORY     = "Steps";

    public static final String ACTION_NEW    = "StepNew";
    public static final String LABEL_NEW     = "New Step Clicked";
    
    public static final String ACTION_NEW_DONE = "StepNewCreated";
    public static final String LABEL_NEW_DONE = "New Step Created";
    
    public static final String ACTION_EDIT = "StepEdit";
    public static final String LABEL_EDIT = "Edit Step CLicked";
    
    public static final String ACTION_EDIT_DONE = "StepEditDone";
    public static final String LABEL_EDIT_DONE = "Edit Step Done";
    
    public static final String ACTION_DELETE = "StepDelete";
    public static final String LABEL_DELETE = "Deleted Step";
    
    public static final String ACTION_UNDODELETE = "StepUndoDelete";
    public static final String LABEL_UNDODELETE = "UndoDeleted Step";
    
    public static final String ACTION_IMG_CLK = "StepImageClick";
    public static final String LABEL_CLICKED_IMG = "Clicked Step Image";
    
    public static final String ACTION_CLICK_ITEM = "StepItemClicked";
    public static final String LABEL_CLICK_ITEM = "Clicked Step";
    
    /**
     * A label with no matching action constant in this interface.
     */
    public static final String LABEL_SIGNIN  = "Step SignIn";
    

}
