/*
 * Names the analytics actions and labels sent for registration and login events. The VAL_ERROR
 * values tell which kind of registration error goes with ACTION_REG_ERROR: RegisterFragment sends
 * 5 for form errors, 6 for a timeout, 7 for no connection and 8 for any other reply.
 */
package com.selmetor.management.library.authentication;

/**
 * Analytics definitions for login/registration.
 */
public interface RegistrationAnalytics {
    String CATEGORY = "Registration";

    String ACTION_REG_ERROR = "RegistrationError";
    String LABEL_REG_ERROR = "Registration Error";

    String ACTION_REG_CLK = "RegistrationClicked";
    String LABEL_REG_CLK = "Registration Clicked";

    long VAL_ERROR_FORM = 5L;
    long VAL_ERROR_CONN_TO = 6L;
    long VAL_ERROR_CONN_NA = 7L;
    long VAL_ERROR_BAD_CRED = 8L;

    String ACTION_REG_CON_SENT = "RegistrationConfirmationSent";
    String LABEL_REG_CON_SENT = "Registration Confirmation Sent";

    String ACTION_LGN_CLK = "LoginClicked";
    String LABEL_LGN_CLK = "Login Clicked";

    String ACTION_LGN_COMPLETE = "LoginCompleted";
    String LABEL_LGN_COMPLETE = "Login Completed";

    String ACTION_LGN_ERROR = "LoginError";
    String LABEL_LGN_ERROR = "Login Error";
}
