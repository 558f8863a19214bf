/*
 * Shows a sign-in form and signs the user in on a background task. On create, the e-mail field is
 * pre-filled from the host activity's intent and both buttons are wired: one validates the form,
 * the other asks the host for the register page. attemptLogin starts a UserLoginTask only when no
 * other task is running and both fields are filled. The task gets the encrypted password from the
 * host activity and authenticates with it off the main thread. Back on the main thread it either
 * passes e-mail, token and encrypted password to finishLogin or shows an incorrect-password error.
 * The authTask field is set when a task starts and cleared when it ends or is cancelled, and this
 * is what keeps attempts from overlapping.
 */
package com.selmetor.management.library.authentication;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetor.android.common.R;
import com.selmetor.management.library.SelmetorApplication;

/**
 * The sign-in page of LoginRegisterActivity: e-mail and password of a registered user. A good
 * sign-in hands the token and the encrypted password to the activity's finishLogin.
 */
public final class LoginFragment extends Fragment {

    private static final String VIEW_NAME = "Login View";
    private EditText emailView;
    private EditText passwordView;
    private View loginFormView;
    private View loginStatusView;
    private TextView loginErrorMessage;
    /**
     * Non-null only while a sign-in runs. It is cleared on the main thread by onPostExecute or
     * onCancelled, so a double tap starts a single task.
     */
    private UserLoginTask authTask = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View loginView = inflater.inflate(R.layout.fragment_selmetor_login, container, false);

        emailView = loginView.findViewById(R.id.email);
        // When the intent has no username extra, the field starts empty.
        emailView.setText(getActivity().getIntent().getStringExtra(LoginRegisterActivity.PARAM_USERNAME));
        passwordView = loginView.findViewById(R.id.password);
        loginFormView = loginView.findViewById(R.id.login_form);
        loginStatusView = loginView.findViewById(R.id.login_status);
        loginErrorMessage = loginView.findViewById(R.id.login_error_message);

        loginView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                attemptLogin();
            }
        });
        // The host activity must implement LoginFragmentCallbacks, or this cast throws
        // ClassCastException on the tap.
        loginView.findViewById(R.id.signin_bar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 11 navigates to the register page
                ((LoginFragmentCallbacks) getActivity()).navigateToFragment(11);
            }
        });
        return loginView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Reports the screen name each time the fragment is created.
        super.onCreate(savedInstanceState);
        ((SelmetorApplication) getActivity().getApplication()).sendScreenView(VIEW_NAME);
    }

    /**
     * Checks the form, then signs in in the background.
     */
    public void attemptLogin() {
        // A tap while a task runs does nothing, and the errors it has shown stay on screen.
        if (authTask != null) {
            return;
        }
        // Clears the banner and the field errors from the previous attempt, so only errors from
        // this attempt are shown.
        loginErrorMessage.setVisibility(View.GONE);
        emailView.setError(null);
        passwordView.setError(null);

        // The e-mail is trimmed but the password is not. An e-mail of three spaces becomes "" and
        // fails the required check, while a password of three spaces passes it.
        final String email = emailView.getText().toString().trim();
        final String password = passwordView.getText().toString();

        // Only the first empty field is flagged. With both fields empty, only the e-mail gets the
        // error and the focus.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            emailView.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            passwordView.requestFocus();
        } else {
            // The form is hidden before the task starts and shown again by showProgress(false)
            // when the task ends.
            showProgress(true);
            authTask = new UserLoginTask(email, password);
            authTask.execute((Void) null);
            // The click event is sent only after validation passes.
            SelmetorApplication.sendEvent(this, RegistrationAnalytics.CATEGORY, RegistrationAnalytics.ACTION_LGN_CLK, RegistrationAnalytics.LABEL_LGN_CLK);
        }
    }

    private void showProgress(final boolean show) {
        // The status view and the form are always switched in opposite directions, so exactly one
        // of them is visible.
        loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Authenticates with the server; the result is the auth token, or "" when refused.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
        private final String email;
        private final String password;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes writes from the
         * background step visible to the main-thread callback.
         */
        private String encryptedPassword;
        // taken on the main thread, as the fragment may be detached before the background runs
        private final LoginRegisterActivity activity = (LoginRegisterActivity) getActivity();

        UserLoginTask(final String email, final String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected String doInBackground(final Void... params) {
            // The server gets the encrypted form from the activity, not the typed text. That same
            // form is later handed to finishLogin.
            encryptedPassword = activity.getEncryptedPassword(password);
            return new NewRegistrationAuthProcessor().authenticate(email, encryptedPassword);
        }

        @Override
        protected void onPostExecute(final String authToken) {
            // The guard is cleared and the form restored before the isAdded check, so this also
            // happens on a fragment that has been detached.
            authTask = null;
            showProgress(false);
            if (!isAdded()) {
                // the user left the screen: the answer has nowhere to go
                return;
            }
            // TextUtils.isEmpty treats a null token the same as "", and both count as a refusal.
            if (!TextUtils.isEmpty(authToken)) {
                SelmetorApplication.sendEvent(LoginFragment.this, RegistrationAnalytics.CATEGORY, RegistrationAnalytics.ACTION_LGN_COMPLETE, RegistrationAnalytics.LABEL_LGN_COMPLETE);
                ((LoginRegisterActivity) getActivity()).finishLogin(email, authToken, encryptedPassword);
            } else {
                // A refusal is shown twice: in the banner and as an error on the password field,
                // which also takes the focus.
                loginErrorMessage.setVisibility(View.VISIBLE);
                loginErrorMessage.setText(R.string.error_incorrect_password);
                passwordView.setError(getString(R.string.error_incorrect_password));
                passwordView.requestFocus();
                SelmetorApplication.sendEvent(LoginFragment.this, RegistrationAnalytics.CATEGORY, RegistrationAnalytics.ACTION_LGN_ERROR, RegistrationAnalytics.LABEL_LGN_ERROR);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task restores the form and clears the guard but shows no error.
            authTask = null;
            showProgress(false);
        }
    }
}
