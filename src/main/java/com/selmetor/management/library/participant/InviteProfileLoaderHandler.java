/*
 * Connects a LoaderManager to InviteProfileLoader. A loader is built from the email ids in the
 * args Bundle, and its result replaces the adapter's list before the invite activity refreshes its
 * grid.
 */
package com.selmetor.management.library.participant;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.selmetor.framework.cloud.profile.Profile;

import java.util.ArrayList;

public class InviteProfileLoaderHandler implements
		LoaderManager.LoaderCallbacks<ArrayList<Profile>> {
	public static final String KEY_EMAIL_IDS = "key_emails";

	private InvitedProfileArrayAdapter adapter;
	private final ParticipantInviteActivity activity;
	
	public InviteProfileLoaderHandler(InvitedProfileArrayAdapter arrayAdapter,
			final ParticipantInviteActivity context) {
		this.adapter = arrayAdapter;
		this.activity = context;
	}
	
	@Override
	public Loader<ArrayList<Profile>> onCreateLoader(int id, Bundle args) {
		// args must not be null; if the KEY_EMAIL_IDS entry is missing, the loader gets null ids,
		// which it treats as an empty list.
		ArrayList<String> emailIds = args.getStringArrayList(InviteProfileLoaderHandler.KEY_EMAIL_IDS);

		InviteProfileLoader loader = new InviteProfileLoader(adapter);
		loader.setEmailIds(emailIds);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Profile>> loader,
			ArrayList<Profile> data) {
		// The adapter's list is replaced before the activity redraws the grid, so the grid reads
		// the new profiles.
		adapter.setArray(data);
		activity.updateGridItems();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Profile>> loader) {
		// Clears the adapter's current list in place.
		adapter.getArray().clear();
	}

	public InvitedProfileArrayAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(InvitedProfileArrayAdapter adapter) {
		this.adapter = adapter;
	}

}
