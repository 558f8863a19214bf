package com.selmetor.management.library.authentication;

/**
 * Implemented by the activity holding the login and register pages.
 */
public interface LoginFragmentCallbacks {
    /**
     * @param identifier 11 for the register page, any other value for the login page
     */
    void navigateToFragment(int identifier);
}
