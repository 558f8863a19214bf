/*
 * Runs one account's sync as a single round trip. The sync framework calls onPerformSync, which
 * gathers each resource type's new, dirty and deleted local rows, plus local files and profiles,
 * into one BigCookieSync, posts it to the server and hands the reply to onPostFinish. onPostFinish
 * applies the reply in a fixed order: it marks local rows synced or removes them, then writes
 * remote updates, deletes and duplicates through the per-type adapter chosen from adapterMap by
 * class name. Shared state ties the steps together: mapSyncRecords rebuilds syncMap before each
 * remote step, and responseBigCookie carries the reply back so the handled sync records can be
 * reported and lastSync stamped.
 */
package com.selmetor.management.bigcookie;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.Purchase;
import com.selmetor.framework.cloud.SyncResource;
import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.framework.cloud.bigcookie.BigCookieSync;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.billing.SyncPurchaseAdapter;
import com.selmetor.management.library.BaseResourceSyncClientFactory;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.StarterProjectsService;
import com.selmetor.management.library.assignments.AssignmentUpdateNotifications;
import com.selmetor.management.library.assignments.SyncAssignmentAdapter;
import com.selmetor.management.library.backups.SyncBackupAdapter;
import com.selmetor.management.library.file.NewSyncFileObjectAdapter;
import com.selmetor.management.library.flow.SyncFlowDataAdapter;
import com.selmetor.management.library.msg.MessageUpdateNotifications;
import com.selmetor.management.library.msg.SyncMessageAdapter;
import com.selmetor.management.library.participant.SyncParticipantAdapter;
import com.selmetor.management.library.profile.SyncProfileAdapter;
import com.selmetor.management.library.project.SyncProjectAdapter;
import com.selmetor.management.library.template.SyncTemplateAdapter;
import com.selmetor.management.library.work.SyncWorkAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

public class NewSyncBigCookieAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = "BigCookieSyncAdapter";
	/**
	 * Keyed by each resource class's canonical name; the same key is used for the BigCookieSync
	 * maps and is matched against SyncResource.getType(). HashMap iteration gives no fixed order
	 * of types.
	 */
	private HashMap<String, NewResourceThreadedSyncAdapter<? extends SelmetorSerializable>> adapterMap;
	private AccountManager accountManager;
	private SharedPreferences preferences;
	private String installId;
	/**
	 * Set by onPostFinish only when the reply is non-null; onPerformSync reads its sync record
	 * lists right after that call.
	 */
	public BigCookieSync responseBigCookie;
	/**
	 * Built by mapSyncRecords as type + "." + cloudId mapped to its record; each call replaces it
	 * rather than merging, so it holds only the last list mapped.
	 */
	private HashMap<String, SyncResource> syncMap;
	
	public NewSyncBigCookieAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		initialize(context);
	}

	private void initialize(Context context) {
		
		// Ten entries, one adapter per synced type, each built with autoInitialize false;
		// FileObject has no entry and is gathered only by getLocalFiles.
		adapterMap = new HashMap<>(10);
		adapterMap.put(Project.class.getCanonicalName(), new SyncProjectAdapter(context, false));
		adapterMap.put(Work.class.getCanonicalName(), new SyncWorkAdapter(context, false));
		adapterMap.put(Purchase.class.getCanonicalName(), new SyncPurchaseAdapter(context, false));
		adapterMap.put(Assignment.class.getCanonicalName(), new SyncAssignmentAdapter(context, false));
		adapterMap.put(Participant.class.getCanonicalName(), new SyncParticipantAdapter(context, false));
		adapterMap.put(Message.class.getCanonicalName(), new SyncMessageAdapter(context, false));
		adapterMap.put(Profile.class.getCanonicalName(), new SyncProfileAdapter(context, false));
		adapterMap.put(FlowInstanceData.class.getCanonicalName(), new SyncFlowDataAdapter(context, false));
		adapterMap.put(Template.class.getCanonicalName(), new SyncTemplateAdapter(context, false));
		adapterMap.put(Backup.class.getCanonicalName(), new SyncBackupAdapter(context, false));

		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		String authtoken = null;
		BigCookieSync bigCookie = new BigCookieSync();
		
		// Get the auth token for the current account
		Context context = getContext();
		// The account manager, preferences and installId are fetched again on every sync;
		// installId travels with the posted cookie.
		accountManager = AccountManager.get(context);
		preferences = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
		
		installId = preferences.getString("installationId", "");

		try {
			// Blocks the sync thread until a token is available; cancellation or authenticator
			// failure lands in the catch blocks below, which skip the post but still let the
			// notification services start.
			authtoken = accountManager.blockingGetAuthToken(account,
					"com.selmetor.management.library", true /* notifyAuthFailure */);
			
			StarterProjectsService.makeSampleProjectsSafeForSync(context);
			//Now get all the local files (FileObjects) and profiles
			getLocalFiles(bigCookie);
			
			Set<String> keySet = adapterMap.keySet();
			// iterate triaged objects into the big cookie
			for(String klass : keySet) {
				// The unchecked cast lets the wildcard-typed adapter take SelmetorSerializable
				// arrays; the map pairs each key with the adapter for that class.
				NewResourceThreadedSyncAdapter<SelmetorSerializable> syncAdapter = (NewResourceThreadedSyncAdapter<SelmetorSerializable>) adapterMap.get(klass);
				
				// New and dirty resources are claimed for account.name before being put into the
				// cookie under the type key; deleted ones are only collected, not claimed.
				SelmetorSerializable[] localNewResources = syncAdapter.getLocalNewResources();
				// Claim the new resources for this account
		        syncAdapter.claimResources(localNewResources, account.name);
				bigCookie.getLocalNew().put(klass, localNewResources);
				
				SelmetorSerializable[] localDirtyResources = syncAdapter.getLocalDirtyResources();
				// Claim the dirty resources for this account
		        syncAdapter.claimResources(localDirtyResources, account.name);
				bigCookie.getLocalDirty().put(klass, localDirtyResources);
				
				SelmetorSerializable[] localDeletedResources = syncAdapter.getDeletedResources();
				bigCookie.getLocalDeleted().put(klass, localDeletedResources);
			}
			
			BaseResourceSyncClientFactory.BaseSyncResourceClient baseSyncResourceClient = BaseResourceSyncClientFactory.getCredentializedInstance(account.name, authtoken);
			
			Response<BigCookieSync> bigCookieSyncResponse = baseSyncResourceClient
					.postBigCookieSyncResources(installId, bigCookie).execute();
			
			int code = bigCookieSyncResponse.code();
			// On an unauthorized post the cached credentialized client is cleared and the token
			// invalidated, so the next sync must obtain a new token. Returning here skips lastSync
			// and the notification services, though finally still logs.
			if (401 == code) {
				BaseResourceSyncClientFactory.clearCredentializedInstance();
				accountManager.invalidateAuthToken("com.selmetor.management.library", authtoken);

				return;
			}
			  // onPostFinish applies the reply only when it is non-null, and it is what sets
			  // responseBigCookie for the code below.
			  BigCookieSync bigCookieSync = bigCookieSyncResponse.body();
			  onPostFinish(bigCookieSync);
			  // A null or failed body ends the sync here, before any sync records are reported
			  // or lastSync is stamped.
			  if(bigCookieSync == null) return;

			 // Counts the records that onPostFinish just handled; for example 2 updated, 1 deleted
			 // and 0 duplicated give 3, so one array of 3 holds the updated records first, then
			 // the deleted one.
			 int totalSize = responseBigCookie.getRemoteDeletedSyncRecords().size() + responseBigCookie.getRemoteUpdatedSyncRecords().size() + responseBigCookie.getRemoteDuplctdSyncRecords().size();
			
			if(totalSize > 0) {
				
				//Report the handled sync records back to the server
				ArrayList<SyncResource> syncs = new ArrayList<SyncResource>(totalSize);
				syncs.addAll(responseBigCookie.getRemoteUpdatedSyncRecords());
				syncs.addAll(responseBigCookie.getRemoteDeletedSyncRecords());
				syncs.addAll(responseBigCookie.getRemoteDuplctdSyncRecords());
					
				SyncResource[] combinedSyncs = new SyncResource[totalSize]; 
				syncs.toArray(combinedSyncs);

				// These are the same SyncResource objects whose status the handlers may have set
				// to synced, so the server receives those statuses. A 401 here only invalidates
				// the token, leaving the cached client in place, and returns before lastSync is
				// stamped.
				code = baseSyncResourceClient.putSyncResources(combinedSyncs).execute().code();
				if (401 == code) {
					accountManager.invalidateAuthToken("com.selmetor.management.library", authtoken);
					return;
				}

			}
			//Set Sync Date
			SharedPreferences.Editor edit = preferences.edit();
			// Stored as epoch milliseconds; commit writes synchronously and is reached only when
			// the post and any report both avoided a 401 and the body was non-null.
			edit.putLong("lastSync", new Date().getTime());
			edit.commit();
			


		} catch (OperationCanceledException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} finally {

			Log.v(TAG, "Sync Completed for BigCookie");
		}
		//Start the message update notifications
		Intent notifyIntent = new Intent(this.getContext(), MessageUpdateNotifications.class);
		// Reached after success or after a caught exception, but not after the early returns
		// inside the try.
		this.getContext().startService(notifyIntent);
		
		//Start the assignment update notifications
		Intent assignmentNotifyIntent = new Intent(this.getContext(), AssignmentUpdateNotifications.class);
		this.getContext().startService(assignmentNotifyIntent);

	}

	/**
	 * Settles the server's verdict on the local new, dirty and deleted resources first, then
	 * applies remote updates, deletes and duplicates. A null reply changes nothing, and
	 * responseBigCookie stays as it was.
	 */
	public void onPostFinish(BigCookieSync bigCookie) {
		
		if (bigCookie != null) {
			// Find the set of local new i.e. post job was successfull.
			HashMap<String, SelmetorSerializable[]> localNew = bigCookie.getLocalNew();
			this.handlePOSTFinishLocalNew(localNew);
			
			// Find the set of local changed i.e. post job was successfull.
			HashMap<String, SelmetorSerializable[]> localDirty = bigCookie.getLocalDirty();
			handlePUTFinishLocalDirty(localDirty);

			// Find the set of local deleted i.e. post job was successfull.
			HashMap<String, SelmetorSerializable[]> localDeleted = bigCookie.getLocalDeleted();
			// This runs before any mapSyncRecords call in this method, so it sees syncMap as left
			// by the previous onPostFinish on this instance, or null on the first one.
			handleDELETEFinishLocalDeleted(localDeleted);
			
			// Find all entries that have been remotely updated
			List<SyncResource> syncRecords = bigCookie.getRemoteUpdatedSyncRecords();
			// handleRemoteUpdates is the only remote handler that reads syncMap, so its lookups
			// see just the updated records mapped here; after the last call syncMap holds the
			// duplicate records.
			mapSyncRecords(syncRecords);
			handleRemoteUpdates(bigCookie);
			
			// Find all entries that have been remotely deleted
			syncRecords = bigCookie.getRemoteDeletedSyncRecords();
			mapSyncRecords(syncRecords);
			handleRemoteDeletes(bigCookie);
			
			// Find all entries that have been remotely duplicated
			syncRecords = bigCookie.getRemoteDuplctdSyncRecords();
			mapSyncRecords(syncRecords);
			handleRemoteDuplicates(bigCookie);
			this.responseBigCookie = bigCookie;
		}
		
	}

	@SuppressWarnings("unused")
	public void handleRemoteDeletes(BigCookieSync bigCookie) {
		List<SyncResource> deletedSyncRecords = bigCookie.getRemoteDeletedSyncRecords();
		ContentResolver contentResolver = getContext().getContentResolver();
		for(SyncResource sync : deletedSyncRecords) {
			// The adapter is picked by the record's type string and the local row is removed by
			// cloud id; the status is set on the shared record object that is later reported back.
			NewResourceThreadedSyncAdapter<? extends SelmetorSerializable> adapter = adapterMap.get(sync.getType());
			String id = sync.getCloudId();
			adapter.removeResource(id, contentResolver);
			//Take the sync record
			sync.setStatus("synced");
		}
	}

	@SuppressWarnings("unused")
	public void handleRemoteDuplicates(BigCookieSync bigCookie) {
		List<SyncResource> duplicatedSyncRecords = bigCookie.getRemoteDuplctdSyncRecords();
		ContentResolver cr = getContext().getContentResolver();
		for(SyncResource sync : duplicatedSyncRecords) {
			NewResourceThreadedSyncAdapter<? extends SelmetorSerializable> adapter = adapterMap.get(sync.getType());
			String cloudId = sync.getCloudId();
			// removeDuplicate receives the cloud id; as with deletes, the record is marked synced
			// whether or not a local row existed, with no syncMap lookup.
			adapter.removeDuplicate(cloudId, cr);
			//Take the sync record
			sync.setStatus("synced");
		}
	}
	
	@SuppressWarnings("unchecked")
	public void handleDELETEFinishLocalDeleted(
			HashMap<String, SelmetorSerializable[]> localDeleted) {
		Set<String> keySet = localDeleted.keySet();
		ContentResolver contentResolver = getContext().getContentResolver();
		for(String key : keySet) {
			//Handle the Map of Deleted Objects
			NewResourceThreadedSyncAdapter<SelmetorSerializable> adapter = (NewResourceThreadedSyncAdapter<SelmetorSerializable>) adapterMap.get(key);
			SelmetorSerializable[] flowbits = localDeleted.get(key);
			for(SelmetorSerializable localFlow : flowbits) {
				// The id both removes the row and builds the syncMap key; a Project with id "42"
				// looks up "com.selmetor.framework.cloud.project.Project.42", which matches only a
				// record of that exact type and cloud id.
				String id = adapter.getResourceId(localFlow);
				adapter.removeResource(id, contentResolver);
				//Take the sync record
				if(syncMap != null) {
					SyncResource syncResource = syncMap.get(localFlow.getClass().getCanonicalName() + "." + id);
					if(syncResource != null) syncResource.setStatus("synced");
				}
			}
		}
	}

	/**
	 * Dirty resources confirmed by the server are marked synced exactly like new ones, through
	 * updateResourcesStatusToSynced.
	 */
	public void handlePUTFinishLocalDirty(
			HashMap<String, SelmetorSerializable[]> localDirty) {
		Set<String> keySet = localDirty.keySet();
		ContentResolver resolver = getContext().getContentResolver();
		this.updateResourcesStatusToSynced(localDirty, keySet, resolver);
	}

	/*
	 * Update the resource status to 'synced'
	 */
	public void handlePOSTFinishLocalNew(
			HashMap<String, SelmetorSerializable[]> localNew) {
		Set<String> keySet = localNew.keySet();
		ContentResolver resolver = getContext().getContentResolver();
		this.updateResourcesStatusToSynced(localNew, keySet, resolver);
	}
	
	/**
	 * Shared by the new and dirty handlers: for each type key it takes that type's adapter and
	 * writes the status "synced" for every resource in the array. The keySet is passed separately
	 * but comes from the same map.
	 */
	@SuppressWarnings("unchecked")
	public void updateResourcesStatusToSynced(
			HashMap<String, SelmetorSerializable[]> local,
			Set<String> keySet, ContentResolver resolver) {
		for(String key : keySet) {
			//Handle the Map of New Objects
			NewResourceThreadedSyncAdapter<SelmetorSerializable> adapter = (NewResourceThreadedSyncAdapter<SelmetorSerializable>) adapterMap.get(key);
			SelmetorSerializable[] flowbits = local.get(key);
			for(SelmetorSerializable newFlow : flowbits) {
				adapter.updateResourceStatusInDb(newFlow, "synced", resolver);
			}
		}
	}

	/**
	 * Each remote resource is upserted, then its runtime class and adapter-derived id rebuild a
	 * syncMap key as in the deleted handler; only a match among the updated records just mapped is
	 * marked synced, and misses are skipped.
	 */
	@SuppressWarnings("unchecked")
	public void handleRemoteUpdates(BigCookieSync bigCookie) {
		ContentResolver resolver = getContext().getContentResolver(); 
		HashMap<String, List<SelmetorSerializable>> remoteUpdated = bigCookie.getRemoteUpdated();
		Set<String> keySet = remoteUpdated.keySet();
		for(String key : keySet) {
			//For each extract the list of SelmetorSerializable
			List<SelmetorSerializable> serializables = remoteUpdated.get(key);
			NewResourceThreadedSyncAdapter<SelmetorSerializable> adapter = (NewResourceThreadedSyncAdapter<SelmetorSerializable>) adapterMap.get(key);
			//Update or insert each remotely updated resource
			for(SelmetorSerializable res : serializables) {
				adapter.updateOrInsertResource(res, resolver);
				//Take the sync record
				String resourceId = adapter.getResourceId(res);
				SyncResource syncResource = syncMap.get(res.getClass().getCanonicalName() + "." + resourceId);
				if(syncResource != null) syncResource.setStatus("synced");
			}
		}
	}

	/**
	 * FileObjects and Profiles go into localUpdatables rather than the new, dirty and deleted
	 * maps, read through fresh adapters with a null argument; Profiles also reach those other maps
	 * through their adapterMap entry.
	 */
	protected void getLocalFiles(BigCookieSync bigCookie) {
		
		NewSyncFileObjectAdapter adapter = new NewSyncFileObjectAdapter(this.getContext(), false);
		FileObject[] fileArray = adapter.getLocalFiles(null);
		HashMap<String, SelmetorSerializable[]> map = bigCookie.getLocalUpdatables();
		map.put(FileObject.class.getCanonicalName(), fileArray);
		
		SyncProfileAdapter profileAdapter = new SyncProfileAdapter(this.getContext(), false);
		Profile[] profiles = profileAdapter.getLocalProfiles(null);
		map.put(Profile.class.getCanonicalName(), profiles);
	}

	@SuppressWarnings("null")
	public void mapSyncRecords(List<SyncResource> syncRecords) {
		// Presized to the list length; when two records share a type and cloud id, the later one
		// replaces the earlier in the map.
		syncMap = new HashMap<String, SyncResource>(syncRecords.size());
		for(SyncResource syncResource : syncRecords) {
			syncMap.put(syncResource.getType() + "." + syncResource.getCloudId(), syncResource);
		}
	}
}
