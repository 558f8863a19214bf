/*
 * Keeps file records in the local content provider and their files under the app directory in step
 * with a remote service, in both directions. In onPerformSync, local rows with status 'new' are
 * claimed for the account and uploaded as multipart bodies, and each row is marked synced on a 2xx
 * reply. Next, pending sync records are fetched through the base class, each listed file's
 * metadata and content are downloaded, the content is written to disk and its row is upserted, and
 * the sync records are pushed back. A 401 from the onPerformSync requests invalidates the auth
 * token and ends the pass. requestObjectDownload fetches one file outside a sync pass, using the
 * account when users are registered and the featured endpoints otherwise.
 */
package com.selmetor.management.library.file;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.selmetor.framework.cloud.SyncResource;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.BaseResourceSyncClientFactory;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.NewBaseThreadedSyncAdapter;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.MessageFormat;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Relies on fields inherited from NewBaseThreadedSyncAdapter (installId, accountManager, map,
 * newSyncRecords), which onPerformSync fills before reading them.
 */
public class NewSyncFileObjectAdapter extends NewBaseThreadedSyncAdapter {
	private static final String TAG = "SelmetorSync";
	private static final String EXECUTION_EXCEPTION = "Download task for {0} had an execution exception";

	/**
	 * Written both to a local row's sync status and to a SyncResource's status.
	 */
	public final static String SYNCED = "synced";

	public NewSyncFileObjectAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle bundle,
			String authority, ContentProviderClient client,
			SyncResult syncResult) {
		
		Context context = getContext();
		SharedPreferences settings = context.getSharedPreferences("SelmetorSettings", 0);
		// Falls back to an empty id when none is stored; the id is sent with every upload.
		installId = settings.getString("installationId", "");
		
		FileObject[] localNewFiles = getLocalNewFiles();
		Log.v(TAG, "New Files Found: "+localNewFiles.length);
		
		String picDir = SelmetorApplication.getDir().getAbsolutePath();
		
		// Sync up new files.
		claimFiles(localNewFiles, account.name);

		try {
			// Blocks the calling thread until a token is available or the call fails.
			String authToken = accountManager.blockingGetAuthToken(account, "com.selmetor.management.library", true);
			BaseResourceSyncClientFactory.BaseSyncResourceClient resourceClient = BaseResourceSyncClientFactory.getCredentializedInstance(account.name, authToken);
			
			for(FileObject fileObject : localNewFiles){
				File file = new File(picDir, fileObject.getRelativeFilePath());
				// Rows whose file is missing or is a directory are only logged and keep status
				// 'new', so later passes try them again.
				if (isValidFile(file)) {
					RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
					MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
					Call<FileObject> response = resourceClient.postFileObjectResource(installId, body, fileObject);
					Response<FileObject> uploadResponse = response.execute();
					int responseCode = uploadResponse.code();
					
					// Invalidating the token makes the next request for a token fetch a fresh one;
					// files not yet uploaded stay 'new'.
					if( 401==responseCode ){
						accountManager.invalidateAuthToken("com.selmetor.management.library", authToken);
						return;
					}
					
					// Other non-2xx replies leave the row 'new' for a later pass.
					if( 200 <= responseCode && responseCode <= 299 ){
						updateStatusToSynced(fileObject, getContext().getContentResolver());
					}
				} else {
					Log.w("SelmetorSync", "Not Valid -- FileObject: " + fileObject.getFileId() + ", Type: "
							+ fileObject.getOwnerType() + ", OwnerId: " + fileObject.getOwnerId() + ", Path: "
							+ fileObject.getRelativeFilePath());
				}
			}
			
			// Sync down newly available records.
			// get a list of new files available for download.
			boolean foundNewSyncRecordsAvailable = blockingRemoteSyncResources(account.name, authToken, FileObject.class.getCanonicalName(), "update");
			
			// The check relies on the call above having filled the inherited newSyncRecords array.
			if( !foundNewSyncRecordsAvailable || newSyncRecords==null || newSyncRecords.length<=0 ){
				return;
			}
			
			extractResourceList();

			// After extractResourceList the keys of map are used as file ids to fetch, and its
			// values as the SyncResource for each id.
			Set<String> fileIdSet = map.keySet();
			final String[] fileIdList = fileIdSet.toArray(new String[fileIdSet.size()]);

			for (int i = 0; i < fileIdList.length; i++) {
				// Download New File List.
				Call<FileObject[]> getFileObjectResource = resourceClient.getFileObjectResource(fileIdList[i]);
				Response<FileObject[]> getFileObjectResponse = getFileObjectResource.execute();
				int responseCode = getFileObjectResponse.code();
				
				if( 401==responseCode ){
					accountManager.invalidateAuthToken("com.selmetor.management.library", authToken);
					return;
				}
				
				if( 200 <= responseCode && responseCode <= 299 ){
					FileObject remoteLatestFiles[] = getFileObjectResponse.body();
					
					for(FileObject file : remoteLatestFiles){
						// Returns false on a 401 or an empty body; the return then skips the push
						// for this and all later files.
						boolean persisted = getAndPersistFile(picDir, authToken, resourceClient, file);
						if( !persisted ){
							// If we weren't able to download all the files, do not update the sync resources
							// So we can try again if needed.
							return;
						}
						
						SyncResource syncResource = map.get(file.getFileId());
						// Only ids present in map get a status change.
						if (syncResource != null){
							syncResource.setStatus(SYNCED);							
						}
							
						// Update sync resource records.
						Call<SyncResource[]> postSyncResponse = resourceClient.putSyncResources(newSyncRecords);
						Response<SyncResource[]> postSyncResponseResult = postSyncResponse.execute();
						responseCode = postSyncResponseResult.code();
						
						if( 401==responseCode ){
							accountManager.invalidateAuthToken("com.selmetor.management.library", authToken);
							return;
						}
					}
				}
			}
		} catch (OperationCanceledException e) {
			// Failures are only printed and syncResult is never changed, so the pass ends without
			// reporting an error.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} finally{
			// Runs on every exit, including the early returns above.
			Log.v(TAG, "Sync Completed for files. ");					
		}
	}

	@Override
	public String getRemoteSyncResourcesUrl(String sessionKey) {
		return "";
	}

	/**
	 * Returns true only when a body arrived, was written to disk and its row was upserted. A 401
	 * invalidates the token and returns false; Retrofit gives a null body for other error codes,
	 * which also yields false. IOExceptions reach the caller.
	 */
	public boolean getAndPersistFile(String picDir, String authToken, BaseResourceSyncClientFactory.BaseSyncResourceClient resourceClient, FileObject fileObject) throws IOException {
		boolean persisted = false;
		String fileId = fileObject.getFileId();
		
		Call<ResponseBody> getFileResponse = resourceClient.getFileStream(fileId);
		Response<ResponseBody> getFileResponseResult = getFileResponse.execute();
		
		if( 401 == getFileResponseResult.code() ){
			accountManager.invalidateAuthToken("com.selmetor.management.library", authToken);
		}else{
			ResponseBody body = getFileResponseResult.body();
			if( body!=null ){
				InputStream getFileResponseInputStream = body.byteStream();
				writeToDisk(picDir, fileObject, getFileResponseInputStream);
				updateOrInsertResource(fileObject, getContext().getContentResolver());
				persisted = true;
			}
		}

		return persisted;
	}

	/**
	 * Takes a fileObject representing a new image. Persist
	 * the stream to disk to the app's local directory returned
	 * by SelmetorApplication.
	 * 
	 * @param picDir
	 * @param fileObject
	 * @param responseInputStream
	 * @throws IOException
	 */
	public void writeToDisk(String picDir, FileObject fileObject, InputStream responseInputStream)
			throws IOException {
		
		File localFile = new File(picDir, fileObject.getRelativeFilePath());
		// Comparing canonical paths rejects relative paths such as "../x" that would resolve
		// outside picDir, before any file or directory is created.
		if (!isInsideDirectory(new File(picDir), localFile)) {
			throw new IOException("File path is outside of " + picDir + ": " + fileObject.getRelativeFilePath());
		}
		ReadableByteChannel inputChannel = Channels.newChannel(responseInputStream);
		// The mkdirs result is not checked; if the parent cannot be created, the FileOutputStream
		// constructor throws.
		localFile.getParentFile().mkdirs();
		
		FileOutputStream fileOutputStream = new FileOutputStream(localFile);
		FileChannel outputChannel = fileOutputStream.getChannel();

		long byteCopied = 0;
		long bytesFlushed = 0;

		// Each pass writes up to 16384 bytes at offset byteCopied and then advances the offset by
		// the amount written. For a 40000-byte stream the writes go to offsets 0, 16384 and 32768,
		// returning 16384, 16384 and 7232; the next call at 40000 returns 0 and ends the loop.
		do {
			byteCopied = byteCopied + bytesFlushed;

			bytesFlushed = outputChannel.transferFrom(inputChannel, byteCopied, 16384);
		} while (bytesFlushed > 0);	// break when the transfer is complete.

		// close the channels
		inputChannel.close();
		fileOutputStream.close();
		outputChannel.close();
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/pics2/x" from matching the
		// directory "/data/pics".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Returns false for null, missing paths and directories.
	 */
	public boolean isValidFile(File file) {
		boolean valid = false;

		if (file != null && file.exists() && !file.isDirectory() && file.isFile()) {
			valid = true;
		}

		return valid;
	}

	@Override
	public void removeResource(String fileId, ContentResolver contentResolver) {
		// The id is also used as a file name relative to the app directory. A null or empty id
		// skips the disk delete but still runs the database delete.
		if (fileId != null && fileId.length() > 0) {
			// remove the file from disk.
			File localdir = SelmetorApplication.getDir();
			File file = new File(localdir, fileId);
			file.delete();
		}

		// remove record from the database.
		Context context = this.getContext();
		ContentResolver cr = context.getContentResolver();
		// String.valueOf turns a null id into the text "null", and sqlEscapeString quotes it, so
		// the delete then matches rows whose id is literally 'null'.
		String selection = FileObjectContentProvider.KEY_FILEID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(fileId));
		cr.delete(FileObjectContentProvider.CONTENT_URI, selection, null);
	}

	/**
	 * Upserts by file id: updates every matching row when the query finds any, otherwise inserts a
	 * new row.
	 */
	public void updateOrInsertResource(FileObject fileObject, ContentResolver cr) {
		String selection = FileObjectContentProvider.KEY_FILEID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(fileObject.getFileId()));

		FileObjectCursorUtil instance = FileObjectCursorUtil.getInstance();
        FileObject[] items = instance.getItems(cr, selection, null);
		
        if(items.length>0){
			instance.updateItem(cr, fileObject, selection);			
		}else{
			instance.insertItem(cr, fileObject);
		}
	}

	/**
	 * Changes only the in-memory SyncResource objects in map and does nothing when map is null; no
	 * request or database write happens here.
	 */
	public void markSynced(FileObject[] fileObjects) {
		SyncResource syncResource = null;
		
		if( map!=null ){
			for(FileObject fileObject : fileObjects){
				syncResource = map.get(fileObject.getFileId());
				if( syncResource!=null ){
					syncResource.setStatus(SYNCED);
				}
			}
		}
	}

	public void updateStatusToSynced(FileObject fileObject, ContentResolver cr) {
		if (fileObject != null) {
			FileObjectCursorUtil instance = FileObjectCursorUtil.getInstance();
			// The status is set on the caller's object as well as in the stored row.
			fileObject.setSyncStatus(SYNCED);
			String whereEqualToString = BaseCursorUtil.getWhereEqualToString(FileObjectContentProvider.KEY_FILEID, fileObject.getFileId());
			instance.updateItem(cr, fileObject, whereEqualToString);
		}
	}

	private FileObject[] getLocalNewFiles() {
	    String selection = FileObjectContentProvider.KEY_SYNCSTATUS + "='new'";
	    return getLocalFiles(selection);
	}
	
	public FileObject[] getLocalFiles(String selection) {
	    ContentResolver cr = getContext().getContentResolver();

	    Uri uri = FileObjectContentProvider.CONTENT_URI;
	    String[] projection = null;
	    String[] selectionArgs = null;
	    String sortOrder = null;
	    
	    // The cursor is closed only after extractArrayFromCursor has read it; a null cursor is
	    // passed on unchanged.
	    Cursor query = cr.query(uri, projection, selection, selectionArgs, sortOrder);
	    FileObject[] fileObjs = FileObjectCursorUtil.getInstance().extractArrayFromCursor(query);
	    
	    if( query!=null ){
	    	query.close();
	    }
	    
	    return fileObjs;
	}

	private void claimFiles(FileObject[] fileObjects, String userName) {
		ContentResolver cr = getContext().getContentResolver();
		for (FileObject fileObject : fileObjects) {
			// change the ownership.
			if (fileObject.getOwnerId().equals("you")) {
				fileObject.setOwnerId(userName);

				FileObjectCursorUtil instance = FileObjectCursorUtil.getInstance();
				instance.updateItem(cr, fileObject, "_id=" + fileObject.getId());
			}
		}
	}
	
	/**
	 * Queries for a single file and stores it.
	 */
	public static void requestObjectDownload(Context context, String fileId) {
		
		boolean userArray = ApplicationSettings.areThereAnyRegisteredUsers(context);
		
		// With registered users the account's authenticated client is used; otherwise the
		// unauthenticated featured endpoints are used.
		if( userArray ){
			NewSyncFileObjectAdapter adapter = new NewSyncFileObjectAdapter(context, false);
			Account account = adapter.getAccount(context);
			
			AccountManager accountManager = AccountManager.get(context);
		
			// If getting the token fails, the exception is printed and the request below still
			// goes out with an empty token.
			String authToken = "";
			try {
				authToken = accountManager.blockingGetAuthToken(account, "com.selmetor.management.library", true);
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			}
			
			BaseResourceSyncClientFactory.BaseSyncResourceClient resourceClient = BaseResourceSyncClientFactory.getCredentializedInstance(account.name, authToken);
			Call<FileObject[]> fileObjectResource = resourceClient.getFileObjectResource(fileId);
			
			try {
				// Download New File List.
				Response<FileObject[]> getFileObjectResponse = fileObjectResource.execute();
				int responseCode = getFileObjectResponse.code();
				
				// Only exactly 200 is accepted here, unlike the 2xx range in onPerformSync, and
				// the result of each getAndPersistFile call is ignored.
				if( 200 == responseCode ){
					FileObject remoteLatestFiles[] = getFileObjectResponse.body();
					String absolutePath = SelmetorApplication.getDir().getAbsolutePath();
					for(FileObject file : remoteLatestFiles){
						adapter.getAndPersistFile(absolutePath, authToken, resourceClient, file);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}else{
			BaseResourceSyncClientFactory.BaseSyncResourceClient resourceClient = BaseResourceSyncClientFactory.getInstance();
			NewSyncFileObjectAdapter adapter = new NewSyncFileObjectAdapter(context, false);
			
			Call<FileObject[]> featuredFileObjectResource = resourceClient.getFeaturedFileObjectResource(fileId);
			
			try {
				Response<FileObject[]> fileObjectResourceCall = featuredFileObjectResource.execute();
				FileObject[] fileObjects = fileObjectResourceCall.body();
				
				if( fileObjects!=null ){
					String absolutePath = SelmetorApplication.getDir().getAbsolutePath();
					
					for(FileObject fileObject : fileObjects){
						String featuredFileId = fileObject.getFileId();
						Call<ResponseBody> getFileResponse = resourceClient.getFeaturedFileStream(featuredFileId);
						Response<ResponseBody> getFileResponseResult = getFileResponse.execute();
						int code = getFileResponseResult.code();
						
						// Files answered with any other code are skipped without a log entry.
						if( 200 == code ){
							ResponseBody body = getFileResponseResult.body();
							InputStream inputStream = body.byteStream();
							adapter.writeToDisk(absolutePath, fileObject, inputStream);
							adapter.updateOrInsertResource(fileObject, context.getContentResolver());
						}
					}
				}
			} catch (IOException e) {
				// The log names the requested id, not the featured id whose download failed.
				Log.e(TAG, MessageFormat.format(EXECUTION_EXCEPTION, fileId), e);
			}

		}
	}
}
