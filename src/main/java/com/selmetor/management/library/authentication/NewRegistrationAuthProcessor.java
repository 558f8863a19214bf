/*
 * Talks to the accounts cloud service through clients from RegistrationAuthClientFactory, using
 * blocking calls that RegisterFragment makes from a background task. authenticate sends a single
 * Installation describing this device, built from an installation id and first-use time kept in
 * shared preferences plus the push id, and returns the token from the reply. register posts email
 * and password and returns the response body text, or one of the connection constants when the
 * call throws.
 */
package com.selmetor.management.library.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selmetor.framework.cloud.registration.Installation;
import com.selmetor.management.library.SelmetorApplication;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class NewRegistrationAuthProcessor {

    public static final String TAG = NewRegistrationAuthProcessor.class.getSimpleName();
    /**
     * Body text RegisterFragment treats as a successful registration awaiting email confirmation;
     * CONNECT_TIME_OUT and CONNECTION_NA are what register returns when the call throws.
     */
    public static final String REGISTER_EMAIL_SENT = "email_sent";
    public static final String CONNECT_TIME_OUT = "connect-time-out";
    public static final String CONNECTION_NA = "connection_na";
    private static final String KEY_INSTALL_ID = "installationId";

    /**
     * Authenticate the user by posting this installation to the accounts cloud service layer.
     *
     * @param email the email of the user logging in
     * @param password the password of the user logging in
     *
     * @return the auth token of the first returned installation, or an empty string if none was returned.
     */
    public String authenticate(final String email, final String password) {
        RegistrationAuthClientFactory.RegistrationAuthClient authClient = RegistrationAuthClientFactory.getInstance(email, password);
        final Installation install = getInstallation(email);
        final List<Installation> postBody = new ArrayList<>(1);
        postBody.add(install);
        final Call<Installation[]> installationCall = authClient.postInstall(postBody);
        Installation[] authInfo = null;
        try {
            final Response<Installation[]> execute = installationCall.execute();
            authInfo = execute.body();
        } catch (IOException e) {
            Log.e(TAG, "Unable to authenticate: " + email, e);
        }
        // An IOException or a null body gives an empty string; otherwise the token of element 0 is
        // returned.
        return (null == authInfo) ? "" : authInfo[0].getAuthToken();
    }

    private Installation getInstallation(final String email) {

        final Installation installation = new Installation();

        final Context context = SelmetorApplication.getContext();
        final SharedPreferences preferences = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
        String installationId = preferences.getString(KEY_INSTALL_ID, "");
        Date now = new Date();
        // When no time is stored the default is now, so the compareTo below yields 0 and now is
        // saved; on later calls the stored earlier time differs and is left as it is.
        Date installedOn = new Date(preferences.getLong("registeredOn", now.getTime()));
        SharedPreferences.Editor edit = preferences.edit();
        // The id is generated once and kept in preferences, so later calls reuse the same
        // installation id.
        if (installationId.length() == 0) {
            installationId = UUID.randomUUID().toString();
            edit.putString(KEY_INSTALL_ID, installationId);
        }
        if (0 == installedOn.compareTo(now)) {
            edit.putLong("registeredOn", installedOn.getTime());
        }
        // apply writes in the background; this call already holds the values in local variables.
        edit.apply();
        installation.setId(installationId);
        installation.setInstallOn(installedOn);
        installation.setLastActivityOn(now);
        installation.setOwnerId(email);
        // Push id from GCM, which may be empty if the device is not yet registered.
        final String id = GCMRegistrar.getRegistrationId(context);
        installation.setPushId(id);
        return installation;
    }

    public String register(final String email, final String password) {
        RegistrationAuthClientFactory.RegistrationAuthClient client = RegistrationAuthClientFactory.getRegistrationClientInstance();
        final Call<ResponseBody> registerCall = client.postRegistration(email, password);
        Response<ResponseBody> stringResponse = null;
        String register = "";
        try {
            stringResponse = registerCall.execute();
            // unsuccessful responses carry no body
            if (null != stringResponse && null != stringResponse.body()) {
                register = stringResponse.body().string();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to register: " + email, e);
            // A socket timeout maps to CONNECT_TIME_OUT and every other IOException to
            // CONNECTION_NA, letting the caller pick an error message.
            return (e instanceof SocketTimeoutException) ? CONNECT_TIME_OUT : CONNECTION_NA;
        }
        // A null or empty body returns an empty string, which RegisterFragment shows as a
        // credentials error.
        if (TextUtils.isEmpty(register)) {
            register = "";
        } else {
            // register should be OK
            Log.v(TAG, "Successful registration: " + register);
        }
        return register;
    }
}
