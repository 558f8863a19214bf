/*
 * Deletes backups. For each Backup it either removes its files and table row at once or only marks
 * it "delete" and keeps its data. It removes them when actualDelete is true or the status is
 * "just_delete" or "new"; otherwise it just updates the status. deleteFiles removes each file
 * object's disk file under the app directory along with its provider row.
 */
package com.selmetor.management.library.backups;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;

import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.framework.cloud.backup.BackupComponent;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectContentProvider;

import java.io.File;
import java.util.ArrayList;

public class BackupDeleteItemService extends IntentService {
	
	public BackupDeleteItemService() {
		super("BackupDeleteItemService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			intent.getAction();
		}
	}

	public static void setDeleteStatus(BackupCursorUtil instance,
			Backup[] items, ContentResolver resolver, boolean actualDelete) {
		for (Backup backup : items) {
			BackupComponent[] bcs = DataBackupService.getBackUpComponents(backup);
			ArrayList<FileObject> files = DataBackupService.getBackupComponentFileObjects(bcs);
			String status = backup.getSyncStatus();
			// With actualDelete false, status "new" leads to removal, while a null status leads to
			// marking, since equals on a literal returns false for null.
			boolean goodToGo = actualDelete || "just_delete".equals(status) || "new".equals(status);
			if (goodToGo) {
				deleteFiles(files, resolver);
				File backupFile = DataBackupService.getBackupCreateFile(backup);
				if (backupFile!=null&&backupFile.exists()) {
					backupFile.delete();
					// The parent directory is deleted after the file; File.delete succeeds on a
					// directory only when it is empty, so a folder still holding other files
					// stays.
					File parent = backupFile.getParentFile();
					if (parent.exists()&&parent.isDirectory()) {
						parent.delete();
					}
				}
			}
			// Rows are matched by server backup id, and the same clause serves both the delete and
			// the update.
			String where = BaseCursorUtil.getWhereEqualToString(BackupContentProvider.KEY_BACKUPID, backup.getBackupId());
			if (goodToGo)
				resolver.delete(BackupContentProvider.CONTENT_URI, where, null);
			else {
				backup.setSyncStatus("delete");
				// updateItem writes the whole backup back with its new status through
				// getContentValues.
				instance.updateItem(resolver, backup, where);
			}
		}
	}

	/**
	 * Deletes the FileObject files from physical disk, and the FileObjects as content resolved objects.
	 */
	public static void deleteFiles(ArrayList<FileObject> files,
			ContentResolver resolver) {
		File root = SelmetorApplication.getDir();
		for (FileObject f : files) {
			String fileId = f.getRelativeFilePath();
			// A file with an empty relative path is skipped entirely: neither its disk file nor
			// its provider row is removed.
			if (!TextUtils.isEmpty(fileId)) {
				File data = new File(root, fileId);
				data.delete();
				// The provider row is matched on "fileid" with getFileId, not on the relative
				// path, and it is deleted whatever File.delete returned.
				String where = BaseCursorUtil.getWhereEqualToString("fileid", f.getFileId());
				resolver.delete(FileObjectContentProvider.CONTENT_URI, where, null);
			}
		}
	}
	
}
