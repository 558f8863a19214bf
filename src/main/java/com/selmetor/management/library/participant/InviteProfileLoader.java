/*
 * Looks up a profile for each invited email id on the loader's background thread and returns them
 * in the same order. Each lookup reuses one ProfileLoader: it sets that loader's where clause to
 * match profile_serverId and calls its loadInBackground directly. setEmailIds must be called
 * before the load starts.
 */
package com.selmetor.management.library.participant;

import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.profile.ProfileLoader;

import java.util.ArrayList;

/**
 * Load Profiles onto an ArrayList and return it upwards
 *
 */
public class InviteProfileLoader extends AsyncTaskLoader<ArrayList<Profile>> {
	private ProfileLoader profileLoader;
	private ArrayList<String> emailIds;
	
	public InviteProfileLoader(InvitedProfileArrayAdapter arrayAdapter) {
		super(arrayAdapter.getContext());
		profileLoader = new ProfileLoader(arrayAdapter.getContext());
	}
	
	@Override
	public ArrayList<Profile> loadInBackground() {
		ArrayList<Profile> profileList;
		
		// A null or empty id list yields an empty list, not null.
		if (emailIds == null || emailIds.size() == 0) {
			return new ArrayList<Profile>();
		}
		profileList  = new ArrayList<Profile>(emailIds.size());
			
		Profile profile;
		String where;

		for (String emailId : emailIds) {
			
			where = BaseCursorUtil.getWhereEqualToString(
								"profile_serverId", emailId);	
			
			profileLoader.setWhere(where);
			profile = profileLoader.loadInBackground();
			// When the stored profile has no person id, the email id stands in, so each entry can
			// still be shown and identified.
			if (TextUtils.isEmpty(profile.getPersonId())) {
				profile.setPersonId(emailId);
			}
			profileList.add(profile);
		}
		
		return profileList;
	}

	public ArrayList<String> getEmailIds() {
		return emailIds;
	}

	public void setEmailIds(ArrayList<String> emailIds) {
		this.emailIds = emailIds;
	}
}
