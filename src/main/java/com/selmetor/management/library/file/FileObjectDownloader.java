/*
 * Handles queued file requests one intent at a time, checking whether the requested file is
 * already in the app directory. When it is missing or a re-download is asked for, and the network
 * is up, it asks NewSyncFileObjectAdapter to fetch it by file id. In every branch the caller's
 * Messenger from the extras then receives an empty Message, once the request call has returned.
 */
package com.selmetor.management.library.file;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;

import java.io.File;

public class FileObjectDownloader extends IntentService {
	/**
	 * A file id equal to this value is handled like an empty id, so no download is requested.
	 */
	private static final String BUGGY_FILENAME_PICS = "pics";
	private static final String FILE_OBJECT_SERVICE = "FileObjectService";
	
	public static final String KEY_MSGER = "Messenger";
	public static final String KEY_FILEID = "fileId";
	public static final String KEY_REDOWNLOAD = "reDownload";
	public static final String KEY_PATH = "filePath";

	public FileObjectDownloader() {
		super(FILE_OBJECT_SERVICE);
	}

	public FileObjectDownloader(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		Bundle bundle = workIntent.getExtras();

		String fileId = bundle.getString(KEY_FILEID);
		if (fileId == null || fileId.length() == 0) {
			sendMessage(bundle);
		} else if( BUGGY_FILENAME_PICS.equals(fileId) ) {
			sendMessage(bundle);
		}else{
			boolean redownload = bundle.getBoolean(KEY_REDOWNLOAD, false);
			// Without an explicit path, the file id itself is used as the relative path.
			String relFilePath = bundle.getString(KEY_PATH, fileId);
			// Re-download forces a request even for a file already on disk; when offline nothing
			// is requested but the caller is still answered.
			if (!doesFileExist(relFilePath) || redownload) {
				boolean networkConnected = ApplicationSettings.isNetworkConnected(getApplicationContext());
				
				if( networkConnected ){
					Log.i(FILE_OBJECT_SERVICE, "Requesting download for "+fileId);
					Context context = getApplicationContext();
					NewSyncFileObjectAdapter.requestObjectDownload(context, fileId);
				}
				
				sendMessage(bundle);
			} else {
				sendMessage(bundle);				
			}
		}
	}
	
	public static boolean doesFileExist(String relFilePath) {
		// Check to see if we already have the file on disk
		boolean retVal = false;
		// Null or empty paths count as missing.
		if (relFilePath != null && relFilePath.length() != 0) {
			retVal = fileExists(relFilePath);
		} 
		
		return retVal;
	}
	
	public static boolean fileExists(String photoFileName) {
		boolean retVal = false;

		File picFile = SelmetorApplication.getDir();
		
		File photoFile = new File(picFile, photoFileName);
		if (photoFile.exists()) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * The caller must put a Messenger under KEY_MSGER; the Message carries no data, so it only
	 * signals that the intent was handled.
	 */
	private void sendMessage(Bundle bundle){
		// notify the caller through its messenger.
		Messenger messenger = (Messenger) bundle.get(FileObjectDownloader.KEY_MSGER);

		Message msg = Message.obtain();

		try {
			messenger.send(msg);
		} catch (RemoteException e1) {
			Log.w(FILE_OBJECT_SERVICE, e1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
