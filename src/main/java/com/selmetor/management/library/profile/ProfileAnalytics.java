/*
 * Shared string constants for profile analytics events. One category holds paired action and label
 * values for creating, editing, deleting, opening, clicking the image and signing in, so code that
 * uses these names always reports the same text for each event.
 */
package com.selmetor.management.library.profile;

public interface ProfileAnalytics {
    String CATEGORY = "Profile";

    String ACTION_NEW = "ProfileNew";
    String LABEL_NEW = "New Profile Clicked";

    String ACTION_NEW_DONE = "ProfileNewCreated";
    String LABEL_NEW_DONE = "New Profile Created";

    String ACTION_EDIT = "ProfileEdit";
    String LABEL_EDIT = "Edit Profile CLicked";

    String ACTION_EDIT_DONE = "ProfileEditDone";
    String LABEL_EDIT_DONE = "Edit Profile Done";

    String ACTION_DELETE = "ProfileDelete";
    String LABEL_DELETE = "Deleted Profile";

    String ACTION_CLICK_ITEM = "ProfileItemClicked";
    String LABEL_CLICK_ITEM = "Clicked Profile";

    String ACTION_IMG_CLK = "ProfileImageClick";
    String LABEL_CLICKED_IMG = "Clicked Profile Image";

    String ACTION_SIGNIN = "ProfileSignIn";
    String LABEL_SIGNIN = "Profile SignIn";
}
