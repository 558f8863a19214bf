/*
 * Base sync adapter that fetches lists of cloud sync resources for the first account of type
 * "com.selmetor.management.library". For status "update" it keeps the result in newSyncRecords,
 * and for status "delete" it removes each listed id locally through the subclass's removeResource.
 * Auth tokens come from AccountManager: getClient builds a client with the current token, and a
 * 401 in blockingRemoteSyncResources invalidates the token that was used. extractResourceList
 * indexes newSyncRecords by cloud id, so it only has new data after a successful "update" fetch.
 */
package com.selmetor.management.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.selmetor.framework.cloud.SyncResource;
import com.selmetor.management.library.BaseResourceSyncClientFactory.BaseSyncResourceClient;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public abstract class NewBaseThreadedSyncAdapter extends  AbstractThreadedSyncAdapter {
    private static final String TAG = "ResourceAdapter";
    private static final String UNSUPPORTED = "Unsupported duplicate remove operation for: {0}";
    protected String authToken;
    /**
     * Sent as the install id with each sync-resource request; this class reads it but does not
     * assign it.
     */
    protected String installId;
    protected SyncResource[] newSyncRecords;
    protected SyncResource[] delSyncRecords;
    /**
     * Keyed by cloud id. When ids repeat, the later record replaces the earlier one.
     */
    protected HashMap<String, SyncResource> map;
    protected AccountManager accountManager;

    public NewBaseThreadedSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        accountManager = AccountManager.get(context);
    }


    /**
     * Returns the cloud update sync resources URL.
     */
    public abstract String getRemoteSyncResourcesUrl(String instanceId);
    
    /**
     * When newSyncRecords is null, map keeps whatever it held before, which may be null.
     */
    protected void extractResourceList() {
        if(newSyncRecords != null) {
            map = new HashMap<String, SyncResource>(newSyncRecords.length);
            for (SyncResource scr : newSyncRecords) {
                map.put(scr.getCloudId(), scr);
            }
        }
    }


    public abstract void removeResource(String resId, ContentResolver resolver);

    /**
     * Takes the first account of the library type and returns null when there is none.
     */
    protected Account getAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] array = accountManager.getAccountsByType("com.selmetor.management.library");
        return array.length == 0 ? null: array[0];
    }

    /**
     * Fetches the current token and then invalidates it, so the next token request must obtain a
     * fresh one. Failures are printed and otherwise ignored.
     */
    public void invalidateAccountAuthToken() {
        Account account = getAccount(getContext());
        if (account == null) {
            Log.w(TAG, "No account to invalidate the token for.");
            return;
        }
        try {
            // blockingGetAuthToken waits for the authenticator, so this must run off the main
            // thread, as sync adapter work does.
            String authToken = accountManager.blockingGetAuthToken(account, "com.selmetor.management.library", true);
            accountManager.invalidateAuthToken("com.selmetor.management.library", authToken);
        } catch(OperationCanceledException oce) {
            oce.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        }
    }

    /**
     * The default only logs the id; subclasses can override it to remove the duplicate.
     */
    public void removeDuplicate(String cid, ContentResolver resolver) {
        Log.w(TAG, MessageFormat.format(UNSUPPORTED, cid));
    }

    /**
     * Returns true only on a 200 response for status "update" or "delete". A 401 invalidates the
     * token passed as password, and any other code or an IOException returns false.
     */
    protected boolean blockingRemoteSyncResources(String email, final String password, final String type, final String status) {
        // The password slot carries the auth token, which is why a 401 below invalidates that
        // value.
        BaseSyncResourceClient client = BaseResourceSyncClientFactory.getCredentializedInstance(email, password);

        Call dispatcher = client.getSyncResources(type, status, installId);

        try {
            Response response = dispatcher.execute();
            Object obj = response.body();
            int code = response.code();
            // A 401 invalidates the token and returns false, so a later getClient fetches a new
            // one.
            if(401 == code) {
                // the token was passed in as password
                accountManager.invalidateAuthToken("com.selmetor.management.library", password);
                
                return false;
            } else if(200 == code && "update".equals(status)) {
                // The body is cast to SyncResource[]; map is not rebuilt until extractResourceList
                // is called.
                newSyncRecords = (SyncResource [])obj;
                return true;
            } else if(200 == code && "delete".equals(status)) {
                delSyncRecords = (SyncResource [])obj;
                //Delete these ids locally
                Context context = SelmetorApplication.getContext();
                ContentResolver cr = context.getContentResolver();
                // Removal uses the application's content resolver, one removeResource call per
                // cloud id.
                for(SyncResource syncResource : delSyncRecords) {
                    removeResource(syncResource.getCloudId(), cr);
                }
                return true;
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to get sync resources.", e);
        }
        // Reached for any other code, for a 200 with a status other than "update" or "delete", and
        // after an IOException.
        return false;
    }

    public BaseSyncResourceClient getClient() {
        return getClient(null);
    }

    /**
     * Returns null when there is no account or the token request fails. With a null timeout it
     * builds the credentialized client; otherwise it builds the timed client with that many
     * seconds.
     */
    public BaseSyncResourceClient getClient(Long timeOutInSecs) {
        BaseSyncResourceClient service = null;
        Account account = getAccount(getContext());
        if (account == null) {
            return service;
        }
        AccountManager accountMgr = AccountManager.get(getContext());
        String authToken;

        try {
            authToken = accountMgr.blockingGetAuthToken(account, "com.selmetor.management.library", true);
        } catch(OperationCanceledException oce) {
            oce.printStackTrace();
            return service;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return service;
        } catch (AuthenticatorException ae) {
            ae.printStackTrace();
            return service;
        }


        if(timeOutInSecs == null) {
            // account is non-null here; with no account of the library's type, null was
            // returned above.
            service =  BaseResourceSyncClientFactory.getCredentializedInstance(account.name, authToken);
        } else {
            service =  BaseResourceSyncClientFactory.getTimedInstance(account.name, authToken, timeOutInSecs);
        }

        return service;

    }

}
