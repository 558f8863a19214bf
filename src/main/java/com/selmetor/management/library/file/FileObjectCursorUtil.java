/*
 * Converts FileObject instances to and from rows of the file-object provider, and copies file
 * contents into the application directory returned by SelmetorApplication.getDir(). Cursor rows
 * become objects through getNext, and objects become insertable ContentValues through
 * getContentValues. The copy helpers take paths relative to that directory and create any missing
 * parent folders. A single shared instance is reached through getInstance.
 */
package com.selmetor.management.library.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileObjectCursorUtil extends BaseCursorUtil<FileObject>{
	private static final String TAG = "FileObjectCursorUtil";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static FileObjectCursorUtil cursorUtil = null;
	
	// 1meg buffer
	private final static int BYTE_BUFFER_SIZE = 1048576;
	
	private FileObjectCursorUtil(){
		
	}
	
	@Override
	public FileObject[] getArrayOfCount(int count) {
		return new FileObject[count];
	}
	
	@Override
	public FileObject getNext(Cursor cursor) {
		// Reads the row at the cursor's current position; the caller positions the cursor.
		FileObject retVal = new FileObject();
		retVal.setId(getLong(cursor, FileObjectContentProvider.KEY_ID));
		retVal.setFileId(getString(cursor, FileObjectContentProvider.KEY_FILEID));
		retVal.setName(getString(cursor, FileObjectContentProvider.KEY_NAME));
		retVal.setOwnerId(getString(cursor, FileObjectContentProvider.KEY_OWNERID));
		retVal.setOwnerType(getString(cursor, FileObjectContentProvider.KEY_OWNERTYPE));
		retVal.setSyncStatus(getString(cursor, FileObjectContentProvider.KEY_SYNCSTATUS));
		retVal.setRelativeFilePath(getString(cursor, FileObjectContentProvider.KEY_FILE_PATH));
		retVal.setLastUpdated(getDate(cursor, FileObjectContentProvider.KEY_LASTUPDATE));
		
		// Set the local path.
		File root = SelmetorApplication.getDir();
		// The local file is named by the file id directly under the app directory, not by the
		// stored relative path.
		retVal.setFile(new File(root, retVal.getFileId()));
		
		return retVal;
	}

	@Override
	public FileObject extractFromBundle(Bundle bundle, FileObject existing) {
		return null;
	}

	@Override
	public ContentValues getContentValues(FileObject fileObject) {
		// _id is left out so the table's autoincrement assigns it on insert.
		ContentValues values = new ContentValues();
		values.put(FileObjectContentProvider.KEY_NAME, fileObject.getName());
		values.put(FileObjectContentProvider.KEY_FILEID, fileObject.getFileId());
		values.put(FileObjectContentProvider.KEY_OWNERID, fileObject.getOwnerId());
		values.put(FileObjectContentProvider.KEY_OWNERTYPE, fileObject.getOwnerType());
		values.put(FileObjectContentProvider.KEY_SYNCSTATUS, fileObject.getSyncStatus());
		values.put(FileObjectContentProvider.KEY_FILE_PATH, fileObject.getRelativeFilePath());
		this.setContentValueDate(values, FileObjectContentProvider.KEY_LASTUPDATE, fileObject.getLastUpdated());
		
		return values;
	}

	public static FileObjectCursorUtil getInstance(){
		if( cursorUtil==null ){
			FileObjectCursorUtil.cursorUtil = new FileObjectCursorUtil();
		}
		return FileObjectCursorUtil.cursorUtil;
	}

	@Override
	public Uri getDefaultContentUri() {
		return FileObjectContentProvider.CONTENT_URI;
	}

	
	/**
	 * Returns true only when opening the asset and copying it to dest (relative to the app
	 * directory) both finish without an IOException.
	 */
	public boolean copyFileFromAsset(Context context, String src, String dest){
		boolean copied = false;

		InputStream ins;
		try {
			ins = context.getAssets().open(src);
			this.copyFileFromStream(dest, ins);
			copied = true;
		} catch (IOException e) {
			Log.w(TAG, "IOError for " + src, e);
		}
		
		return copied;
	}
	
	/**
	 * The result is src.delete()'s result, so it is false when the copy throws (the source then
	 * stays in place) or when deletion fails.
	 */
	public boolean moveFile(File src, String relativePath){
		boolean retcode = false;

		InputStream ins;
		try {
			ins = new FileInputStream(src);
			this.copyFileFromStream(relativePath, ins);
			retcode = src.delete();
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File Not found" + src.getAbsolutePath(), e);
		} catch (IOException e) {
			Log.w(TAG, "IOError for " + src.getAbsolutePath(), e);
		}
		
		return retcode;
	}
	
	/**
	 * Copies the whole stream into newFilePath under the app directory, replacing any existing
	 * file, and closes the input stream's channel when done.
	 */
	public void copyFileFromStream(String newFilePath, InputStream ins) throws FileNotFoundException, IOException{
		ReadableByteChannel inputChannel = Channels.newChannel(ins);

		// path may include folders, so create the parent directories first.
		File absFileName = new File(SelmetorApplication.getDir(), newFilePath);
		File tmpParent = absFileName.getParentFile();
		// mkdirs is a no-op when the folders already exist.
		tmpParent.mkdirs();
		
		FileOutputStream outs = new FileOutputStream(absFileName);

		FileChannel outputChannel = outs.getChannel();

		long byteCopied = 0;
		long bytesFlushed = 0;

		do {
			// Advances the write position by the previous chunk before each transfer, so chunks
			// land back to back.
			byteCopied = byteCopied + bytesFlushed;

			// Each call writes up to 1 MiB; a 2.5 MiB stream goes 1048576, 1048576, 524288, then
			// 0, which ends the loop.
			bytesFlushed = outputChannel.transferFrom(inputChannel, byteCopied,
					FileObjectCursorUtil.BYTE_BUFFER_SIZE);
			
		} while (bytesFlushed > 0);// break when the transfer is complete.

		// close the channels
		inputChannel.close();
		outs.close();
		outputChannel.close();
	}
	
	/**
	 * Always returns a new FileObject, but it is filled in only when PhotoUtil.copyFileTo reports
	 * success with a non-empty string; otherwise every field stays unset.
	 */
	public FileObject createFileCopy(java.io.File file, String newFilePath, FileObject fileObject) {
		FileObject item = new FileObject();

		File absFileName = new File(SelmetorApplication.getDir(), newFilePath);

		String returnCode = PhotoUtil.copyFileTo(file, absFileName);
		if (returnCode != null && returnCode.length() > 0) {
			item.setName(absFileName.getName());
			item.setRelativeFilePath(newFilePath);
			item.setOwnerType(fileObject.getOwnerType());
			item.setOwnerId(fileObject.getOwnerId());
			item.setLastUpdated(fileObject.getLastUpdated());
			item.setSyncStatus("new");
			// Name and file id are both the last segment of newFilePath, e.g. "img/a.jpg" gives
			// "a.jpg"; owner and timestamp come from fileObject, and the status is "new" so the
			// copy is marked as not yet synced.
			item.setFileId(absFileName.getName());
		} else {
			Log.w(TAG, "Unable to create copy for: " + file.getName());
		}

		return item;
	}
}
