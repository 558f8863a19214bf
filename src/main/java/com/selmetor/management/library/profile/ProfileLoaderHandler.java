/*
 * Connects a LoaderManager to a ProfileArrayAdapter. Each new loader is a ProfileLoaderQueue
 * filtered by the string under KEY_FILTER in the args. The adapter is emptied when a load starts
 * or the loader resets, and is refilled with each result.
 */
package com.selmetor.management.library.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selmetor.framework.cloud.profile.Profile;

public class ProfileLoaderHandler implements LoaderManager.LoaderCallbacks<Profile[]> {
    public static final String KEY_FILTER = "filterString";
    private ProfileArrayAdapter profileArrayAdapter;

    public ProfileLoaderHandler(ProfileArrayAdapter profileArrayAdapter) {
        this.profileArrayAdapter = profileArrayAdapter;
    }

    @Override
    public Loader<Profile[]> onCreateLoader(int id, Bundle bundle) {
        // With no args the filter is the empty string; a bundle without the key gives null.
        String filter = bundle == null ? "" : bundle.getString(KEY_FILTER);
        Context context = profileArrayAdapter.getContext();
        ProfileLoaderQueue loader = new ProfileLoaderQueue(context);
        loader.setFilter(filter);
        profileArrayAdapter.clear();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Profile[]> loader, Profile[] data) {
        // Clearing first keeps a later result from being appended to the earlier one.
        profileArrayAdapter.clear();
        profileArrayAdapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<Profile[]> loader) {
        profileArrayAdapter.clear();
    }

    public ProfileArrayAdapter getProfileArrayAdapter() {
        return profileArrayAdapter;
    }

    public void setProfileArrayAdapter(ProfileArrayAdapter profileArrayAdapter) {
        this.profileArrayAdapter = profileArrayAdapter;
    }
}
