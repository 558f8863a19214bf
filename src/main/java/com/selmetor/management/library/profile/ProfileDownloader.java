/*
 * Background service that reads a person id from its start intent and asks SyncProfileAdapter to
 * download that person's profile, skipping null or empty ids; when the service is destroyed it
 * tells SyncProfileAdapter to shut down.
 */
package com.selmetor.management.library.profile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class ProfileDownloader extends IntentService {
    public static final String KEY_PERSON_ID = "personId";

    public ProfileDownloader() {
        super("ProfileDownloader");
    }

    public ProfileDownloader(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String personId = extras.getString(KEY_PERSON_ID);
        if (personId != null && personId.length() != 0) {
            SyncProfileAdapter.requestProfileDownload(getApplicationContext(), personId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SyncProfileAdapter.shutdownService();
    }
}
