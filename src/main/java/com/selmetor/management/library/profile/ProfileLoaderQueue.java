package com.selmetor.management.library.profile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.rest.IRESTFulProcessor;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.BaseResourceSyncClientFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This profileLoader combines local and remote profiles
 * whose name or server id matches the filter.
 */
public class ProfileLoaderQueue extends AsyncTaskLoader<Profile[]> {
	
	private static final String TAG2 = "ProfileLoaderQueue";
	
	/**
	 * Placeholders are {0} table, {1} name column, {2} quoted LIKE pattern, {3} server id column;
	 * {2} is used twice so both columns match the same pattern.
	 */
	private static final String WHERE_CONTAINS = "{0}.{1} LIKE {2} OR {0}.{3} LIKE {2}";
	private String filter = "";
	
	
	public ProfileLoaderQueue(Context context) {
		super(context);
	}


	/**
	 * Fetch a list of profiles matching the filter;
	 */
	@Override
	public Profile[] loadInBackground() {
		//first get any local profiles
		Context c = this.getContext();
		ContentResolver cr = c.getContentResolver();
		
		//open a database cursor with offline candidate contacts
		Profile[] profiles = null;
		// An empty or null filter skips the local query and returns no local profiles rather than
		// every row.
		if (isFilterEmpty() == true) {
			profiles = new Profile[0];
		}
		else {
			// The where clause is built by string formatting, so the filter must pass through
			// getFormattedFilter's quote doubling first.
			Cursor cursor = cr.query(ProfileContentProvider.CONTENT_URI, null, getFormattedFilter(), null, null);
			ProfileCursorUtil utils = ProfileCursorUtil.getInstance();
			profiles = utils.extractArrayFromCursor(cursor);
			// The cursor is closed only after extraction, since the profiles are read from it.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		//now get any matching profiles
		Profile[] remoteProfiles = getRemoteProfile();
		
		//pour contents into hash map
		int capacity = (remoteProfiles == null) ? profiles.length : remoteProfiles.length + profiles.length;
		HashMap<String, Profile> map = new HashMap<String, Profile>(capacity);
		// Local profiles are mapped first so a remote profile with the same person id replaces the
		// local one.
		mapProfiles(profiles, map);
		mapProfiles(remoteProfiles, map);
		
		//pull array from map and return results;
		Profile[] combinedResults = map.values().toArray(new Profile[map.size()]);
		return combinedResults;
	}
	
	
	/**
	 * Pour any profiles in the array into the hash map;
	 */
	public void mapProfiles(Profile[] profiles, HashMap<String, Profile> map) {
		if (profiles != null) {
			for (Profile p : profiles) {
				// Profiles are keyed by person id, so duplicates keep the last one put; a null id
				// is a valid HashMap key.
				map.put(p.getPersonId(), p);
			}
		}
	}
	
	
	/**
	 * check if the filter string has contents.
	 */
	private boolean isFilterEmpty() {
		return filter == null || filter.length() == 0;
	}
	
	
	/**
	 * get a list of remote profiles matching the filter.
	 */
	public Profile[] getRemoteProfile() { 
		// An empty array, not null, is returned when the filter is empty, the network is down or
		// the call throws.
		Profile[] profiles = new Profile[0];

		//now create a rest client to fetch the matching profiles
		if (isFilterEmpty() == false) {
			if (ApplicationSettings.isNetworkConnected(getContext())) {
				Context c = getContext();
				SyncProfileAdapter adapter = new SyncProfileAdapter(c, false);
				BaseResourceSyncClientFactory.BaseSyncResourceClient client = adapter.getClient();
				if (client == null) {
					return profiles;
				}
				Call<Profile[]> profilesContaining = client.getProfilesContaining(filter);
				Response<Profile[]> response = null;
				
				//try and get the data from the server
				try {
					// execute() is synchronous; this runs on the loader's background thread, not
					// the main thread.
					response = profilesContaining.execute();
				}
				catch (IOException e) {
					Log.e(TAG2, "IO exception", e);
					return profiles;
				}
				
				//handle any response codes
				int code = response.code();
				// A 401 clears the account token and still returns an empty result; other codes
				// also yield none.
				if (401 == code) {
					adapter.invalidateAccountAuthToken();
				}
				else if (code == 200) {
					// A 200 with no body may leave profiles null, which mapProfiles accepts.
					profiles = response.body();
				}
			}
		}
		return profiles;
	}
	
	
	
	/**
	 * Return the formatted filter string to 
	 * insert into the data query;
	 */
	private String getFormattedFilter() {
		//double any single quotes so the filter stays inside the literal
		String escaped = filter.replace("'", "''");
		String formatted = MessageFormat.format(WHERE_CONTAINS,
				"profile",
				"profile_name",
				"'%" + escaped +"%'",
				"profile_serverId"
				);
		
		return formatted;
	}
	
	
	/**
	 * Set the filter for this loader.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	
	/**
	 * Make certain that the loading occurs as
	 * soon as the loader is 'started';
	 */
	@Override
	protected void onStartLoading() {
        // forceLoad runs on every start, so results are reloaded rather than reused.
        super.onStartLoading();
        /*
         * make certain that the background load
         * is executed at the moment that startload
         * methods get called.
         */
        super.forceLoad();
	}
	
	
	
	/**
	 * Keeps only the body of a GET that finished with 200; every other callback does nothing.
	 */
	public class Processor implements IRESTFulProcessor<Profile[], Profile[]> {
		Profile[] data;

		@Override
		public void onDeleteFinish(int resultCode, Profile[] response, String url) {
		}

		@Override
		public void onDeleteResource(Profile[] param) {			
		}

		@Override
		public void onGetFinish(int resultCode, Profile[] response, String url) {
			if (resultCode == 200) {
				data = response;
			}
		}

		@Override
		public void onGetResource(Profile[] param) {			
		}

		@Override
		public void onPostFinish(int resultCode, Profile[] response, String url) {			
		}

		@Override
		public void onPostResource(Profile[] param) {			
		}

		@Override
		public void onPutFinish(int resultCode, Profile[] response, String url) {			
		}

		@Override
		public void onPutResource(Profile[] param) {			
		}

		@Override
		public void reportError(String apiUrl, String message, Exception e) {			
		}
		
	}
}
