/*
 * Syncs profile records between the local profile content provider and the server by filling in
 * the hooks of the generic threaded sync adapter. Local rows are chosen by their
 * profile_syncStatus value ('new', 'update' or 'delete'), and server rows are matched by the
 * person id stored in profile_serverId. The static download method fetches the profiles for one
 * remote id asynchronously and upserts them on a 200 response. The shared static executor is
 * created lazily by that method and shut down and cleared by shutdownService.
 */
package com.selmetor.management.library.profile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.BaseResourceSyncClientFactory;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncProfileAdapter extends NewResourceThreadedSyncAdapter<Profile> {
    
    private static final String TAG2 = SyncProfileAdapter.class.getName();
    
    private static final String DOWNLOAD_INTERRUPTED = "Profile Download Interrupted for : {0}";
    private static final String EXECUTION_FAILED = "Execution failed at download for profile: {0} ";
    
    private static final String WHERE_NEW = "profile_syncStatus='new'";
    private static final String WHERE_UPDATE = "profile_syncStatus='update'";
   
	
	//single threaded data configuration
	private static ExecutorService service;
    
        
	public SyncProfileAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}


	@Override
	public Class<Profile[]> getResponseType() {
		return Profile[].class;
	}


	
	@Override
	public void claimResources(Profile[] resources, String userId) {
		ContentResolver cr = getContext().getContentResolver();
		ProfileCursorUtil utils = ProfileCursorUtil.getInstance();
		for (Profile profile : resources) {
			// Only profiles whose person id is the placeholder "you" are given the real userId.
			// Each one is written back by its local _id, and all other profiles are left
			// untouched.
			if (profile.getPersonId().equals("you")) {
				profile.setPersonId(userId);
				utils.updateItem(cr, profile, "_id=" + profile.getId());
			}
		}
	}


	@Override
	public Profile[] getLocalDirtyResources() {
		return getLocalProfiles(WHERE_UPDATE);
	}


	@Override
	public Profile[] getLocalNewResources() {
		return getLocalProfiles(WHERE_NEW);
	}

	
	/**
	 * Get all of the local profiles matching the where clause;
	 */
	public Profile[] getLocalProfiles(String where) {
		ContentResolver cr = getContext().getContentResolver();
		// The where clause is a fixed literal such as WHERE_NEW, so no selection arguments are
		// needed.
		Cursor cursor = cr.query(ProfileContentProvider.CONTENT_URI, null, where, null, null);
		Profile[] profiles = ProfileCursorUtil.getInstance().extractArrayFromCursor(cursor);
		if (cursor != null) {
			cursor.close();
		}
		return profiles;
	}


	@Override
	public void updateOrInsertResource(Profile resource, ContentResolver cr) {
		ProfileCursorUtil utils = ProfileCursorUtil.getInstance();
		ContentValues values = utils.getContentValues(resource);
		String serverId = resource.getPersonId();
		// TextUtils.isEmpty is true for null or "", so a profile without a server id is skipped
		// and nothing is written.
		if (TextUtils.isEmpty(serverId) == false) {
			String where = "profile_serverId=?";
			String[] whereArgs = new String[] { serverId };
			Cursor c = cr.query(ProfileContentProvider.CONTENT_URI, null, where, whereArgs, null);
            // This is an upsert keyed on the server id. If no row has id "abc", the profile is
            // inserted; otherwise every row with "abc" is overwritten with the full content
            // values.
            if (c.getCount() < 1) {
                cr.insert(ProfileContentProvider.CONTENT_URI, values);
            }
            else {
            	cr.update(ProfileContentProvider.CONTENT_URI, values, where, whereArgs);
            }
            if (c != null) { c.close(); }
		}
	}

	
	@Override
	public void updateResourceStatusInDb(Profile resource, String status, ContentResolver cr) {
		// The status is stored on the passed object before its content values are built, so the
		// caller's Profile is changed as well.
		resource.setSyncStatus(status);
		ProfileCursorUtil utils = ProfileCursorUtil.getInstance();
		ContentValues values = utils.getContentValues(resource);
		String where = "profile_serverId=?";
		String[] whereArgs = new String[] { String.valueOf(resource.getPersonId()) };
        cr.update(ProfileContentProvider.CONTENT_URI, values, where, whereArgs);
	}

	
	@Override
	public String getResourceId(Profile resource) {
		// The person id serves as the resource id, which is the same key the update, status and
		// removal queries match against profile_serverId.
		return resource.getPersonId();
	}


	@Override
	public String getResourcesUrl() {
		return "";
	}


	@Override
	public String getRemoteSyncResourcesUrl(String predicate) {
		return "";
	}


	@Override
	public String[] getDeletedResourcesId() {
		Profile[] deletedProfiles = getDeletedResources();
		return getArrayOfIDs(deletedProfiles);
	}


	/**
	 * Return all of the profiles that are flagged for deletion.
	 */
	@Override
	public Profile[] getDeletedResources() {
		// Profiles marked for deletion are the rows whose sync status is 'delete'. They are read
		// through the base class cursor helper.
		Cursor cursor = getCursorResourceMarkedForDeletion(ProfileContentProvider.CONTENT_URI, "profile_syncStatus='delete'");
		Profile[] profiles = ProfileCursorUtil.getInstance().extractArrayFromCursor(cursor);
		if (cursor != null) {
			cursor.close();
		}
		
		return profiles;
	}
	
	
	@Override
	public void removeResource(String id, ContentResolver cr) {
		// The cr parameter is not used; the delete goes through the resolver of the adapter's own
		// context.
		ContentResolver cr2 = this.getContext().getContentResolver();
		String where = "profile_serverId=?";
		String[] whereArgs = new String[] { String.valueOf(id) };
		cr2.delete(ProfileContentProvider.CONTENT_URI, where, whereArgs);
	}
	

	
	/**
	 * Static method that can be called to instantiate an adapter and request that
	 * it load a profile into the database as a 'one-off';
	 */
	public static void requestProfileDownload(final Context context, String remoteId) {
		// Without any registered user the method returns at once and nothing is fetched.
		boolean haveLocalProfiles = ApplicationSettings.areThereAnyRegisteredUsers(context);
		
		if (haveLocalProfiles) {
			// A new executor replaces one that is missing or already terminated.
			if (service == null || service.isTerminated()) { 
				service = Executors.newSingleThreadExecutor();
			}
			
			final SyncProfileAdapter adapter = new SyncProfileAdapter(context, false);
			final BaseResourceSyncClientFactory.BaseSyncResourceClient client = adapter.getClient(1l);
			// Without a client the request is dropped silently.
			if (client == null) {
				return;
			}
			final String id = remoteId;
			
			Call<Profile[]> call = client.getProfiles(id);
			// The call runs asynchronously. A 200 response upserts each returned profile, a 401
			// invalidates the account auth token, and any other code is ignored.
			call.enqueue(new Callback<Profile[]>() {
						@Override
						public void onResponse(Call<Profile[]> call2, Response<Profile[]> response) {
							int code = response.code();
							if (200 == code) {
								Profile[] serverProfiles = response.body();
								ContentResolver cr = context.getContentResolver();
								for (Profile profile : serverProfiles) {
									adapter.updateOrInsertResource(profile, cr);
								}
							}
							else if (401 == code) {
								adapter.invalidateAccountAuthToken();
							}
						}

						@Override
						public void onFailure(Call<Profile[]> call2, Throwable t) {
							// Network or conversion failures are only logged, with the requested
							// remote id in the message.
							String message = MessageFormat.format(EXECUTION_FAILED, id);
							Log.e(TAG2, message, t);
						}
					});
		}
	}
	
	
	public static void shutdownService() {
		// Calling shutdown lets queued work finish, and the field is nulled so that the next
		// download request builds a new executor.
		if (service != null) {
			service.shutdown();
			service = null;
		}
	}
}
