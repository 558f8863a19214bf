/*
 * Tests registration and sign-in through LoginRegisterActivity in Robolectric against a test
 * server started for each test. page finds a fragment's view by class and fill types into its
 * fields; the tests click buttons and wait with TestServer.waitFor for the background tasks to
 * finish. The scenarios cover registering then adding the account through the authenticator, a
 * refused password, the authenticator asking again when the stored password fails, activities
 * destroyed while a task still runs, and the about menu. response() records the authenticator's
 * result bundle into a one-slot array that the assertions read.
 */
package com.selmetor.management.library.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetor.android.common.R;
import com.selmetor.management.library.TestServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {
    private static final String TYPE = "com.selmetor.management.library";
    private AppServer server;
    /**
     * A one-slot array so that the anonymous stub in response() can store the result. It stays
     * null until something is delivered through onResult.
     */
    private final Bundle[] authenticatorResult = new Bundle[1];

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registerThenSignInThroughTheAuthenticatorAddsTheAccount() throws Exception {
        // page 0: register
        LoginRegisterActivity register = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        View page = page(register, RegisterFragment.class);
        fill(page, R.id.email, "ann@example.com");
        fill(page, R.id.password, "secret1");
        fill(page, R.id.password_confirmation, "secret1");
        page.findViewById(R.id.sign_in_button).performClick();
        // A successful registration shows an alert. Its positive button then finishes the
        // activity.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(register::isFinishing);

        // the host asks the authenticator to add an account and starts the intent it returns
        SelmetorAccountAuthenticator authenticator = new SelmetorAccountAuthenticator(RuntimeEnvironment.getApplication());
        // addAccount returns an intent under KEY_INTENT instead of an account. That intent is the
        // only link between response() and the login activity, so the later non-null result shows
        // the login reported through it.
        Bundle added = authenticator.addAccount(response(), TYPE, TYPE, null, null);
        Intent intent = added.getParcelable(AccountManager.KEY_INTENT);
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get();
        page = page(login, LoginFragment.class);
        fill(page, R.id.email, "ann@example.com");
        fill(page, R.id.password, "secret1");
        page.findViewById(R.id.sign_in_button).performClick();
        TestServer.waitFor(login::isFinishing);

        AccountManager accountManager = AccountManager.get(login);
        Account[] accounts = accountManager.getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("ann@example.com", accounts[0].name);
        assertNotNull(authenticatorResult[0].getString(AccountManager.KEY_AUTHTOKEN));
        // later tokens come from the stored password
        Bundle token = authenticator.getAuthToken(null, accounts[0], TYPE, null);
        assertFalse(token.getString(AccountManager.KEY_AUTHTOKEN).isEmpty());

        // the user leaves the screen while the registration still runs: its late answer is dropped
        ActivityController<LoginRegisterActivity> left = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        View leftPage = page(left.get(), RegisterFragment.class);
        fill(leftPage, R.id.email, "al@example.com");
        fill(leftPage, R.id.password, "secret2");
        fill(leftPage, R.id.password_confirmation, "secret2");
        leftPage.findViewById(R.id.sign_in_button).performClick();
        // The activity is destroyed while the registration task may still be running.
        left.pause().stop().destroy();
        AtomicBoolean registered = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
        // registration's background step. Idling the main looper then delivers its result to the
        // destroyed activity, and the test passes if that throws nothing.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> registered.set(true));
        TestServer.waitFor(registered::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongPasswordIsRefusedAndShown() throws Exception {
        String encrypted = "0A1B2C";
        // "email_sent" is the reply this server gives for a successful registration.
        assertEquals("email_sent", new NewRegistrationAuthProcessor().register("bo@example.com", encrypted));

        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        View page = page(login, LoginFragment.class);
        fill(page, R.id.email, "bo@example.com");
        fill(page, R.id.password, "wrong-password");
        page.findViewById(R.id.sign_in_button).performClick();
        TextView error = page.findViewById(R.id.login_error_message);
        TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.error_incorrect_password), error.getText().toString());
        // A refusal keeps the activity open and adds no account.
        assertFalse(login.isFinishing());
        assertEquals(0, AccountManager.get(login).getAccountsByType(TYPE).length);

        // the user leaves the screen while the sign-in still runs: its late answer is dropped
        ActivityController<LoginRegisterActivity> left = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        View leftPage = page(left.get(), LoginFragment.class);
        fill(leftPage, R.id.email, "bo@example.com");
        fill(leftPage, R.id.password, "wrong-password");
        leftPage.findViewById(R.id.sign_in_button).performClick();
        left.pause().stop().destroy();
        View leftForm = leftPage.findViewById(R.id.login_form);
        // The form is shown again because onPostExecute calls showProgress(false) before its
        // isAdded check. That makes it the signal that the late answer has arrived.
        TestServer.waitFor(() -> leftForm.getVisibility() == View.VISIBLE);

        // a stored password the server refuses makes the authenticator ask the user again
        Account account = new Account("bo@example.com", TYPE);
        // This stored password differs from the registered one, so the authenticator's sign-in is
        // refused.
        AccountManager.get(login).addAccountExplicitly(account, "FFFF", null);
        Bundle token = new SelmetorAccountAuthenticator(login).getAuthToken(null, account, TYPE, null);
        // Instead of a token, the bundle holds an intent back to the sign-in screen, with the
        // e-mail as PARAM_USERNAME.
        Intent again = token.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("bo@example.com", again.getStringExtra(LoginRegisterActivity.PARAM_USERNAME));
    }

    @Test
    public void aboutMenuShowsTheAboutDialog() {
        LoginRegisterActivity activity = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Idling lets the dialog fragment's transaction commit before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("aboutSelmetor");
        assertTrue(about.getDialog().isShowing());
    }

    private static View page(LoginRegisterActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        // Fails the test when the activity holds no fragment of the requested type.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void fill(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private AccountAuthenticatorResponse response() {
        return new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // Only results are recorded. An error or continue callback leaves the slot null.
                authenticatorResult[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }
}
