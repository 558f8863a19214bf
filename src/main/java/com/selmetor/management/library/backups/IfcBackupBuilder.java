/*
 * Contract for per-type builders driven by DataBackupService. getChildren feeds the recursive
 * walk, createBackupComponent produces what gets serialized, clear and setBackupId prepare the
 * shared instance, and batchCreateOperations queues restore operations.
 */
package com.selmetor.management.library.backups;

import android.content.ContentResolver;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.backup.BackupComponent;
import com.selmetor.management.library.template.BatchOperationsMap;

import java.util.HashMap;
import java.util.List;

public interface IfcBackupBuilder {
	/**
	 * {3} is appended directly after {2} with no separator, while the format below has no
	 * extension slot.
	 */
	final String FMT_BACKUPS_FILE_WO_EXT = "backups/{0}/{1}/{2}{3}";
	final String FMT_BACKUPS_FILE_W_EXT = "backups/{0}/{1}/{2}";
	
	List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver contentResolver);
	
	BackupComponent createBackupComponent(SelmetorSerializable item, HashMap<String, String> backupFilePathMap,
			String userId, ContentResolver contentResolver);
	
	IfcBackupBuilder clear();
	IfcBackupBuilder setBackupId(String backupId);
	
	IfcBackupBuilder batchCreateOperations(HashMap<String, String> backupFilePathMap, BackupComponent backupComponent, 
			BatchOperationsMap batchOperationsMap);

}
