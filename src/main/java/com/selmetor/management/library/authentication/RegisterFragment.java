package com.selmetor.management.library.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetor.android.common.R;
import com.selmetor.management.library.SelmetorApplication;

/**
 * A registration screen that offers registration via email/password.
 */
public final class RegisterFragment extends Fragment {

    /**
     * Intent extra holding an email address entered before switching to register.
     */
    public static final String EXTRA_EMAIL = "com.selmetor.extra.EMAIL";
    private static final String VIEW_NAME = "Register View";
    // Values for email and password at the time of the login attempt.
    private String mEmail;
    private String mPassword;
    private String mConfirmation;
    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText confirmPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private UserLoginTask mAuthTask = null;
    private TextView loginErrorMessage;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View registerView = inflater.inflate(R.layout.activity_selmetor_register, null);

        //Get the intent in case the user typed their email address before switching to register
        final Intent intent = getActivity().getIntent();
        mEmail = intent.getStringExtra(EXTRA_EMAIL);

        // Set up the email view with any entered text
        mEmailView = registerView.findViewById(R.id.email);
        mEmailView.setText(mEmail);

        //Set up the password view without any default text
        mPasswordView = registerView.findViewById(R.id.password);
        confirmPasswordView = registerView.findViewById(R.id.password_confirmation);
        confirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.register || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = registerView.findViewById(R.id.login_form);
        mLoginStatusView = registerView.findViewById(R.id.login_status);
        mLoginStatusMessageView = registerView.findViewById(R.id.login_status_message);
        loginErrorMessage = registerView.findViewById(R.id.login_error_message);

        final View signInView = registerView.findViewById(R.id.sign_in_button);
        signInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                attemptLogin();
            }
        });

        setHasOptionsMenu(true);

        //Set up the bar at the top of this fragment which handles
        //navigation to the sign in screen
        final String signinAction = getString(R.string.msg_already_reg);
        final TextView signinBarAction = registerView.findViewById(R.id.signin_bar_action);
        signinBarAction.setText(signinAction);

        final String signinSubject = getString(R.string.msg_sign_in_instead);
        final TextView signinBarSubject = registerView.findViewById(R.id.signin_bar_subject);
        signinBarSubject.setText(signinSubject);

        final Button signinButton = registerView.findViewById(R.id.signin_bar_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 10 navigates to the login page
                ((LoginFragmentCallbacks) getActivity()).navigateToFragment(10);
            }
        });

        return registerView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelmetorApplication application = (SelmetorApplication) getActivity().getApplication();
        application.sendScreenView(VIEW_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // hidden error message (must come back if setError is hit)
        loginErrorMessage.setVisibility(View.GONE);

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        loginErrorMessage.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mConfirmation = confirmPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if (!mPassword.equals(mConfirmation)) {
            confirmPasswordView.setError(getString(R.string.error_invalid_no_match));
            focusView = confirmPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!mEmail.matches("[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            SelmetorApplication.sendEvent(this, "Registration", RegistrationAnalytics.ACTION_REG_ERROR, RegistrationAnalytics.LABEL_REG_ERROR, RegistrationAnalytics.VAL_ERROR_FORM);
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
            SelmetorApplication.sendEvent(this, "Registration", RegistrationAnalytics.ACTION_REG_CLK, RegistrationAnalytics.LABEL_REG_CLK);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        int gone = View.GONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (!show) {
                gone = View.VISIBLE;
            }
            mLoginFormView.setVisibility(gone);
        }
    }

    /**
     * Represents an asynchronous registration task used to register
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
        // taken on the main thread, as the fragment may be detached before the background runs
        private final FragmentActivity activity = RegisterFragment.this.getActivity();

        @Override
        protected String doInBackground(final Void... params) {
            String encryptedPassword = ((LoginRegisterActivity) activity).getEncryptedPassword(mPassword);
            final NewRegistrationAuthProcessor authProcessor = new NewRegistrationAuthProcessor();
            return authProcessor.register(mEmail, encryptedPassword);
        }

        @Override
        protected void onPostExecute(final String returnValue) {
            mAuthTask = null;
            if (!isAdded()) {
                // the user left the screen: the answer has nowhere to go
                return;
            }
            showProgress(false);

            boolean isTimeOut = NewRegistrationAuthProcessor.CONNECT_TIME_OUT.equals(returnValue);
            if (isTimeOut) {
                // handle time out
                loginErrorMessage.setVisibility(View.VISIBLE);
                loginErrorMessage.setText(R.string.error_connection_timeout);
                loginErrorMessage.setError("!");
                SelmetorApplication.sendEvent(RegisterFragment.this, "Registration", RegistrationAnalytics.ACTION_REG_ERROR, RegistrationAnalytics.LABEL_REG_ERROR, RegistrationAnalytics.VAL_ERROR_CONN_TO);
            } else {
                boolean isConnNA = NewRegistrationAuthProcessor.CONNECTION_NA.equals(returnValue);
                if (isConnNA) {
                    loginErrorMessage.setVisibility(View.VISIBLE);
                    loginErrorMessage.setText(R.string.error_connection_na);
                    loginErrorMessage.setError("!");
                    SelmetorApplication.sendEvent(RegisterFragment.this, "Registration", RegistrationAnalytics.ACTION_REG_ERROR, RegistrationAnalytics.LABEL_REG_ERROR, RegistrationAnalytics.VAL_ERROR_CONN_NA);
                } else {
                    boolean registerationEmailSent = ((null != returnValue) && (returnValue.equals(NewRegistrationAuthProcessor.REGISTER_EMAIL_SENT)));
                    if (registerationEmailSent) {

                        //Open a dialog to remind the person that they need to complete
                        //their registration by checking their email to authenticate
                        // their account.
                        final AlertDialog alertDialog = new AlertDialog.Builder(
                                RegisterFragment.this.getActivity()).setTitle("ALMOST THERE!")
                                .setIcon(R.drawable.ic_launcher)
                                .setMessage("Thanks for signing up. To complete registration, just check your email and confirm your account.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //If the user clicks the ok, end the activity/view
                                        RegisterFragment.this.getActivity().finish();
                                    }
                                }).create();
                        alertDialog.show();
                        SelmetorApplication.sendEvent(RegisterFragment.this, "Registration", RegistrationAnalytics.ACTION_REG_CON_SENT, RegistrationAnalytics.LABEL_REG_CON_SENT);

                    } else {
                        mPasswordView.setError(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                        SelmetorApplication.sendEvent(RegisterFragment.this, "Registration", RegistrationAnalytics.ACTION_REG_ERROR, RegistrationAnalytics.LABEL_REG_ERROR, RegistrationAnalytics.VAL_ERROR_BAD_CRED);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }
}
