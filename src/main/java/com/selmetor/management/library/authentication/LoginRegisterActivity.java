/*
 * Hosts the register and login pages in a two-page swipe view and reports the outcome of an
 * account sign-in back to Android's AccountManager. onCreate reads the username and token-type
 * extras and the authenticator response from the launching intent. finishLogin stores or updates
 * the account, builds the result bundle and calls finish. finish hands that bundle to the
 * response, or a cancel error when none was set, and does so at most once. RegisterFragment's
 * background task calls getEncryptedPassword to turn the typed password into the hex string sent
 * to the server.
 */
package com.selmetor.management.library.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.selmetor.android.common.R;
import com.selmetor.management.AboutDialogFragment;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class LoginRegisterActivity extends AppCompatActivity implements LoginFragmentCallbacks {

    /**
     * Intent extra keys; onCreate reads PARAM_USERNAME and PARAM_AUTHTOKEN_TYPE from the launching
     * intent.
     */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

    /**
     * Sender id passed to GCMRegistrar.register whenever no registration id is stored yet.
     */
    private static final String GCM_REG_CODE = "YOUR_GCM_SENDER_ID";
    /**
     * Formats one byte as two upper-case hex digits; a negative byte is printed as its unsigned
     * value, so -1 becomes FF.
     */
    private static final String _02X = "%02X";
    private static final String LOGIN_ENCRYPTION = "Login Encryption";
    /**
     * PKCS5 padding pads the plaintext up to the next multiple of 16 bytes, adding a whole block
     * when it is already a multiple; a 6-byte password gives 16 bytes of ciphertext.
     */
    private static final String AES_ECB_PKCS5_PADDING = "AES/ECB/PKCS5Padding";
    private static final String AES = "AES";
    /**
     * Log messages, one for each exception type that getEncryptedPassword catches.
     */
    private static final String KEY_NA = "Unable to get key for encrypting password";
    private static final String ALGO_NA = "Given algorithm was not found!";
    private static final String PADDING_NA = "Padding type not found!";
    private static final String BLOCK_SIZE_ILLEGAL = "Block size not allowed while encrypting";
    private static final String BAD_PADDING = "Bad padding while encrypting";
    private static final String UTF_8_NA = "Could not encode in UTF-8";

    private static final String TAG = "SelmetorLogin";
    private AccountManager accountManager;
    private String email;
    /**
     * Set from the launching intent when AccountManager started this activity; null otherwise, and
     * then finish reports nothing.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    /**
     * Filled only by finishLogin; finish sends it to the authenticator response, and while it is
     * null finish reports a cancel instead.
     */
    private Bundle resultBundle = null;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Built once with the activity; the pager adapter hands out these same instances, register at
     * page 0 and login at page 1.
     */
    private RegisterFragment registerFragment = new RegisterFragment();
    private LoginFragment loginFragment = new LoginFragment();
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    /**
     * True when the intent had no username; finishLogin then adds a new account rather than
     * resetting the password of an existing one.
     */
    private boolean requestNewAccount = false;
    private String authtokenType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the gcm registration
        if (GCMRegistrar.getRegistrationId(this).length() == 0) {
            // Registration is requested only while no id is stored; onResume repeats the same
            // check.
            GCMRegistrar.register(this, GCM_REG_CODE);
        }

        setContentView(R.layout.activity_login_register);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.selmetor_toolbar);
        setSupportActionBar(myToolbar);

        final Intent intent = getIntent();
        this.email = intent.getStringExtra(PARAM_USERNAME);
        this.requestNewAccount = (this.email == null);
        authtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.projectTopPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // login processing
        this.accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells AccountManager that the request is still in progress while the user works through
        // the forms.
        if (this.accountAuthenticatorResponse != null) this.accountAuthenticatorResponse.onRequestContinued();

        // handle actionbar
        ActionBar actionBar = getSupportActionBar();
        // The action bar comes from the toolbar set above; its up arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        if (actionBar != null) {
            // set the back to show we are in a detail view
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectedItem = true;
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // Finishing here, before any login completed, makes finish send a cancel error to
                // an authenticator caller.
                finish();
                break;
            default:
                // The settings item shows the About dialog; any other id is left to the
                // superclass, whose answer is returned.
                if (R.id.menu_settings == itemId) {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    AboutDialogFragment aboutSelmetor = new AboutDialogFragment();
                    aboutSelmetor.show(fragmentManager, "aboutSelmetor");
                } else {
                    selectedItem = super.onOptionsItemSelected(item);
                }
        }

        return selectedItem;

    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a later finish call sends no second answer to the same response.
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_login_register, menu);
        return true;
    }

    /**
     * Stores the account for the given credentials, builds the result intent and closes the
     * activity; finish then forwards that result to any authenticator response.
     */
    protected void finishLogin(final String email, final String authToken, final String password) {
        Log.i(TAG, "finishLogin()");

        // create a new account.
        if (accountManager == null) this.accountManager = AccountManager.get(this);
        this.email = email;
        final Account account = new Account(email, "com.selmetor.management.library");
        // A new account gets its password stored and an immediate sync; an existing one only has
        // its password replaced.
        if (requestNewAccount) {
            accountManager.addAccountExplicitly(account, password, null);
            Synchronization.forceSynchronization(new Account[]{account}, 0);
        } else {
            accountManager.setPassword(account, password);
        }
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.selmetor.management.library");
        // The token is returned only when the caller asked for exactly this account's token type;
        // a missing type leaves it out.
        if (authtokenType != null && authtokenType.equals("com.selmetor.management.library")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        }
        // Stored before finish so that finish sends this bundle instead of a cancel error.
        this.resultBundle = intent.getExtras();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the AES ciphertext of the password as upper-case hex, two characters per byte: a
     * 6-byte password encrypts to one 16-byte block, so the result is 32 characters long.
     */
    protected String getEncryptedPassword(final String password) {
        // falls back to the plain password if encryption fails
        String encryptedPassword = password;
        try {
            // the AES key is derived from the password bytes themselves
            final Cipher cipher = Cipher.getInstance(AES_ECB_PKCS5_PADDING);
            // The key is always 32 bytes, so AES runs with a 256-bit key whatever the password
            // length.
            final byte[] keyBytes = getKeyBytes(password.getBytes("UTF-8"));
            final SecretKeySpec keySpec = new SecretKeySpec(keyBytes, AES);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            final byte[] pwd = cipher.doFinal(password.getBytes());
            encryptedPassword = getHexHashForBytes(pwd);
        } catch (InvalidKeyException e) {
            Log.e(LOGIN_ENCRYPTION, KEY_NA, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOGIN_ENCRYPTION, ALGO_NA, e);
        } catch (NoSuchPaddingException e) {
            Log.e(LOGIN_ENCRYPTION, PADDING_NA, e);
        } catch (IllegalBlockSizeException e) {
            Log.e(LOGIN_ENCRYPTION, BLOCK_SIZE_ILLEGAL, e);
        } catch (BadPaddingException e) {
            Log.e(LOGIN_ENCRYPTION, BAD_PADDING, e);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGIN_ENCRYPTION, UTF_8_NA, e);
        }
        return encryptedPassword;
    }

    /**
     * Turns bytes into upper-case hex, two characters each: the bytes 0x0A and -1 become 0AFF.
     */
    private String getHexHashForBytes(final byte[] bytes) {
        final StringBuilder hexBytes = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            hexBytes.append(String.format(_02X, b));
        }
        return hexBytes.toString();
    }

    /**
     * Copies the input into a 32-byte array, truncating longer input and leaving the rest zero: 6
     * input bytes fill indexes 0 to 5 and indexes 6 to 31 stay 0.
     */
    private byte[] getKeyBytes(final byte[] keyBytes) {
        byte[] outputBytes = new byte[32];
        int length = Math.min(keyBytes.length, outputBytes.length);
        for (int index = 0; index < length; index++) {
            outputBytes[index] = keyBytes[index];
        }
        return outputBytes;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // get the gcm registration
        if (GCMRegistrar.getRegistrationId(this).length() == 0) {
            // Repeats onCreate's check in case registration is still missing when the activity
            // returns to the foreground.
            GCMRegistrar.register(this, GCM_REG_CODE);
        }
    }

    /**
     * If login or register view is clicked on one screen, the user will be navigated to the
     * appropriate page.
     *
     * @param identifier 11 navigates to the register page, any other value to the login page
     */
    @Override
    public void navigateToFragment(final int identifier) {
        // Indexes match SectionsPagerAdapter.getItem: page 0 is register, page 1 login.
        final int registerFragmentItem = 0;
        final int loginFragmentItem = 1;
        // Only 11 selects register; RegisterFragment's sign-in button sends 10, which like any
        // other value selects login.
        int fragmentItem = (11 == identifier) ? registerFragmentItem : loginFragmentItem;
        mViewPager.setCurrentItem(fragmentItem, true);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {

            final int registerFragmentItem = 0;

            // Position 0 gives the register fragment; every other position falls through to login.
            if (registerFragmentItem == position) {
                return registerFragment;
            }
            // default is login
            return loginFragment;
        }

        /**
         * Two pages, matching the two fragments getItem returns.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            int registerTitleSection = R.string.register_title_section;
            int loginTitleSection = 1;
            // Position 1 swaps in the login title; any other position keeps the register title,
            // upper-cased in the default locale.
            if (loginTitleSection == position) {
                registerTitleSection = R.string.login_title_section;
            }
            final Locale currentLocale = Locale.getDefault();
            return getString(registerTitleSection).toUpperCase(currentLocale);
        }
    }
}
