/*
 * Backs up one project as a JSON array of backup components, and restores the database from such a
 * file. makeBackup starts the service with a project id. onHandleIntent then either restores a
 * stored Backup or backs up the project, starting TrimBackupsService after a successful backup. On
 * backup, createBackup opens the JSON file and constructBackupPart walks the project tree
 * depth-first, choosing a builder from builderMap by each item's canonical class name. On restore,
 * the file is read back, missing media files are requested, and each component's builder queues
 * operations into one BatchOperationsMap that is executed once. The backupId and partWriteFailed
 * fields carry state from createBackup into the recursive walk.
 */
package com.selmetor.management.library.backups;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.engine.framework.android.provider.FlowTreeProvider;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.framework.cloud.backup.BackupComponent;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.file.NewSyncFileObjectAdapter;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.template.BatchOperationsMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 
 * DataBackupService is an intent service for running backups and restoring data
 * 
 * Examples are
 * - Project ==> All work list of work instances (with all their steps) 
 * - Work instance ==> All work instance steps
 * 
 * A Backup will consist of:
 * 	1) JSon Data
 * 	2) Related images
 *
 */
public class DataBackupService extends IntentService {
	public static final String TAG = "DatabackupService";
	/**
	 * A boolean extra. When it is true the service restores from the backup named by
	 * KEY_RESTORE_POINT; when it is false or absent it backs up the project named by
	 * KEY_PROJECTID.
	 */
	public static final String KEY_REQUEST_RESTORE = "com.selmetor.management.library.backups.isRequestingRestore";
	public static final String KEY_PROJECTID = "com.selmetor.management.library.backups.ProjectId";
	public static final String KEY_RESTORE_POINT = "com.selmetor.management.library.backups.backupId";
	
	/**
	 * Id of the backup being created or restored. createBackup sets it before the tree walk, so
	 * constructBackupPart can hand it to every builder, and it also becomes the owner id of the
	 * JSON file object.
	 */
	private String backupId = "";
	
	/**
	 * Set when a backup component cannot be written, so createBackup can abandon the backup.
	 */
	private boolean partWriteFailed = false;
	
	
	//****Starts HashMap*******************************************************************************************************************
	private final static HashMap<String, IfcBackupBuilder> builderMap = new HashMap<String, IfcBackupBuilder>(3);
	static {
		// Keys are exact canonical class names, so an item is matched only by its runtime class.
		// Items whose class has no entry are skipped during backup. Each builder is one shared
		// static instance, which is why constructBackupPart resets it before each use.
		DataBackupService.builderMap.put(Project.class.getCanonicalName(), new ProjectBackupBuilder());
		DataBackupService.builderMap.put(Work.class.getCanonicalName(), new WorkBackupBuilder());
		DataBackupService.builderMap.put(Assignment.class.getCanonicalName(), new AssignmentBackupBuilder());
		DataBackupService.builderMap.put(FlowInstanceData.class.getCanonicalName(), new FlowInstanceBackupBuilder());
	}
	//****Ends HashMap*********************************************************************************************************************
	
	
	
	//****Initial Constructor and Static Methods*******************************************************************************************
	public DataBackupService() {
		// The name is given to the IntentService worker thread, which handles queued intents one
		// at a time.
		super("DataBackupService");
	}
	
	/**
	 * Only the project id is put on the intent, so KEY_REQUEST_RESTORE defaults to false and
	 * onHandleIntent takes the backup path.
	 */
	public static void makeBackup(String projectId) {
		Context context = SelmetorApplication.getContext();
		Intent intent = new Intent(context, DataBackupService.class);
		intent.putExtra(DataBackupService.KEY_PROJECTID, projectId);
		context.startService(intent);
	}
	//****Ends Constructor and Static Methods**********************************************************************************************
	

	
	//****Initial Intent*******************************************************************************************************************
	@Override
	protected void onHandleIntent(Intent intent) {
		// Will carry the projectid for which we want to backup and the
		// isRestoring boolean
		// Both will be critical here
		if (intent!=null) {
			Bundle extras = intent.getExtras();
			final boolean isRestoring = extras.getBoolean(DataBackupService.KEY_REQUEST_RESTORE, false);
			if (isRestoring) {
				// The restore point is matched against the backup_serverId column. An empty value
				// makes restoreFromBackUp return without doing anything.
				backupId = extras.getString(DataBackupService.KEY_RESTORE_POINT, "");
				restoreFromBackUp(backupId);
			} else {
				final String projectId = extras.getString(DataBackupService.KEY_PROJECTID, "");
				final boolean backedUp = backupProject(projectId);
				// Trimming is started only when backupProject reports that a Backup row and its
				// JSON file were written.
				if (backedUp) {
					// Hey, lets cleanup backups
					Intent serviceIntent = new Intent(this, TrimBackupsService.class);
					startService(serviceIntent);
				}
			}
		}
	}
	//****Ends Initial Intent**************************************************************************************************************
	
	
	
	//****Starts restoreFromBackUp*********************************************************************************************************
	private void restoreFromBackUp(final String passBackupId) {
		if (!TextUtils.isEmpty(passBackupId)) {
			final String customWhereString = BaseCursorUtil.getWhereEqualToString("backup_serverId", passBackupId);
			final BackupCursorUtil backupCursorUtil = BackupCursorUtil.getInstance();
			// An empty array means no stored backup row has this server id, and nothing is
			// restored.
			final Backup[] backups = backupCursorUtil.getItems(getContentResolver(), customWhereString);
			if (backups.length != 0) {
				// I should only have 1 at this point
				final Backup backUp = backups[0];
				restoreFromBackUp(backUp);
			}
		}
	}
	
	//****Inner restoreFromBackUp*********************************************************************************************************
	private void restoreFromBackUp(final Backup backUp) {
		// Every builder adds its operations to this one map. The whole restore is therefore
		// applied by the single executeAll call after all components have been processed.
		final BatchOperationsMap batchOperationsMap = new BatchOperationsMap();
		final File backupFile = DataBackupService.getBackupCreateFile(backUp);
		final Context context = getApplicationContext();
		if (!backupFile.exists()) {// The json file is needed to do anything
			NewSyncFileObjectAdapter.requestObjectDownload(context, backUp.getBackupId());
		}
		
		// If the JSON file is still absent at this point, this returns an empty array and both
		// loops below do nothing.
		final BackupComponent[] backupComponents = DataBackupService.getBackUpComponents(backUp);
		final ArrayList<FileObject> resourceObjects = 
				DataBackupService.getBackupComponentFileObjects(backupComponents);
		
		for (FileObject resourceObject : resourceObjects) {
			final String backupUpFilePath = resourceObject.getRelativeFilePath();
			// Resource paths are relative to the application data directory, the same root the
			// backup wrote them under.
			File file = new File(SelmetorApplication.getDir(), backupUpFilePath);
			if (!file.exists()) {
				// Downloads are requested only for files missing on disk, and only while a network
				// connection is reported.
				final boolean connected = ApplicationSettings.isNetworkConnected(getApplicationContext());
				if (connected) {
					final String fileId = resourceObject.getFileId();
					Log.i(TAG, "Requesting download for " + fileId);
					NewSyncFileObjectAdapter.requestObjectDownload(context, fileId);
				}
			} 
		}
		for (int i=0; i<backupComponents.length; i++) {
			final BackupComponent backupComponent = backupComponents[i];
			// The builder is chosen with the same map and key scheme used when the component was
			// written, so the builder that wrote a type is the one that restores it.
			final String className = backupComponent.getItem().getClass().getCanonicalName();
			final IfcBackupBuilder builder = DataBackupService.builderMap.get(className);
			// Each component gets a fresh, empty path map.
			final HashMap<String, String> backUpPathMap = new HashMap<String, String>();
			builder.batchCreateOperations(backUpPathMap, backupComponent, batchOperationsMap);
		}
		// This is checked before executeAll, so the flow-updated marker is touched only when the
		// batch holds operations on the FlowTreeProvider URI. FlowInstanceBackupBuilder queues
		// such operations when the instance already exists locally or has saved tree rows.
		final boolean hasFlowChanges = batchOperationsMap.containsOperations(FlowTreeProvider.CONTENT_URI);
		batchOperationsMap.executeAll();
		
		if (hasFlowChanges) {
			touchFlowUpdatedFile();
		}

	}
	
	private void touchFlowUpdatedFile() {
		// Only the modification time of flowupdated.txt is set; the file's contents are not
		// written.
		File file = new File(SelmetorApplication.getDir(), "flowupdated.txt");
		file.setLastModified(new Date().getTime());
	}
	//****Ends restoreFromBackUp***********************************************************************************************************
	
	
	
	//****Starts getBackUpComponents*******************************************************************************************************
	public static BackupComponent[] getBackUpComponents(final Backup backup) {
		final File createFile = DataBackupService.getBackupCreateFile(backup);
		// Starting from an empty array means a missing file, or one Jackson cannot parse (which is
		// logged), yields zero components rather than null.
		BackupComponent[] backupComponents = new BackupComponent[0];
		if(createFile.exists()) {
			final ObjectMapper objectMapper = new ObjectMapper();
			try {
				// The file holds one JSON array of BackupComponent objects, which createBackup
				// builds from brackets and comma-separated components.
				backupComponents = objectMapper.readValue(createFile, BackupComponent[].class);
			} catch (IOException e) {
				Log.e(TAG, "Unable to read backup file:", e);
			}
		}
		return backupComponents;
	}
	//****Ends getBackUpComponents*********************************************************************************************************
	
	
	
	//****Starts getBackupComponentFileObjects*********************************************************************************************
	public static ArrayList<FileObject> getBackupComponentFileObjects(final BackupComponent[] backupComponents) {
		// Flattens the file objects of all components, in component order. A component whose
		// getFileObjects is null adds nothing. For example, components with 1, null and 2 file
		// objects give a list of 3.
		final ArrayList<FileObject> backupFiles = new ArrayList<FileObject>(backupComponents.length);
		if (backupComponents.length > 0) {
			for (final BackupComponent component : backupComponents) {
				final FileObject[] fileObjects = component.getFileObjects();
				if (fileObjects != null) {
					for (int i=0; i<fileObjects.length; i++) {
						backupFiles.add(fileObjects[i]);
					}
				}
			}
		}
		return backupFiles;
	}
	//****Ends getBackupComponentFileObjects***********************************************************************************************
	
	
	
	//****Starts backupProject*************************************************************************************************************
	private boolean backupProject(String projectServeId) {
		
		boolean backedUp = false;
		// TextUtils.isEmpty covers both null and "", and both return false before any query runs.
		if (TextUtils.isEmpty(projectServeId)) {
			return backedUp;
		}
		
		//Grab the project according to ID and create the backup
		final ProjectCursorUtil projectCursorUtil = ProjectCursorUtil.getInstance();
		final String customWhereString = BaseCursorUtil.getWhereEqualToString("projects_serverId", projectServeId);
		final ContentResolver contentResolver = SelmetorApplication.getContext().getContentResolver();
		Project[] projects = projectCursorUtil.getItems(contentResolver, customWhereString);
		// Only the first project matching the server id is backed up. With no match the method
		// returns false.
		if (projects.length > 0) {
			backedUp = createBackup(projects[0]);
		}

		return backedUp;
	}

	//****Initial createBackup*************************************************************************************************************
	private boolean createBackup(final Project project) {
		if (project == null) {
			return false;
		}
		final Context context = SelmetorApplication.getContext();
		final String currentUserId = ApplicationSettings.getCurrentUserId(context);
		// Each run builds a new Backup with a random UUID, so every backup gets its own file path.
		final Backup backup = getBackup(project, currentUserId);
		// This must be set before any part is written, because constructBackupPart passes this
		// field to each builder.
		backupId = backup.getBackupId();
		final File backupFile = DataBackupService.getBackupCreateFile(backup);
		boolean backedUp = false;
		try {
			if (!backupFile.exists()) {
				// Creates the backups/<ownerId>/json directories under the data directory on first
				// use.
				backupFile.getParentFile().mkdirs();
				backupFile.createNewFile();
			}
			
			final FileWriter jsonFileWriter = new FileWriter(backupFile.getAbsoluteFile(), true);
			final BufferedWriter jsonBufferedWriter = new BufferedWriter(jsonFileWriter);
			final PrintWriter jsonFilePrintWriter = new PrintWriter(jsonBufferedWriter);
			// This bracket and the closing one wrap the components and commas written by
			// constructBackupPart, giving the JSON array that getBackUpComponents reads back.
			jsonFilePrintWriter.write("[");
			
			final ObjectMapper objMapper = new ObjectMapper();
			// With AUTO_CLOSE_TARGET on, Jackson's writeValue would close the shared PrintWriter
			// after the first component. The later commas, components and closing bracket would
			// then be lost.
			objMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
			
			final HashMap<String, String> backupFilePathMap = new HashMap<String, String>();
			// Reset before the walk, so a failure left from an earlier run in this service
			// instance cannot abort this one.
			partWriteFailed = false;
			constructBackupPart(project, backupFilePathMap, currentUserId, jsonFilePrintWriter, objMapper);
			
			jsonFilePrintWriter.write("]");
			jsonFilePrintWriter.flush();
			jsonFilePrintWriter.close();
			// If any part failed to serialize, the whole file is deleted and the thrown
			// IOException makes the method return false. No Backup row or file object is then
			// recorded for a partial backup.
			if (partWriteFailed) {
				backupFile.delete();
				throw new IOException("Unable to write all backup components");
			}
			
			final BackupCursorUtil backupCursorUtil = BackupCursorUtil.getInstance();
			final ContentResolver resolver = context.getContentResolver();
			// The Backup row is inserted only after the JSON file is complete.
			backupCursorUtil.insertItem(resolver, backup);
			
			
			if (backupFile.exists()) {
				// Construct the json backup fileobject
				final String jsonFilePath = DataBackupService.getRestoreFilePath(backup);
				final FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil.getInstance();
				final FileObject backupFileObject = new FileObject();
				
				
				final String jsonFilename = backupFile.getName();
				backupFileObject.setName(jsonFilename);
				backupFileObject.setFileId(jsonFilename);
				backupFileObject.setLastUpdated(new Date());
				backupFileObject.setRelativeFilePath(jsonFilePath);
				// Owner type Backup plus owner id backupId tie the JSON file object to the Backup
				// row inserted above.
				backupFileObject.setOwnerType(Backup.class.getCanonicalName());
				backupFileObject.setOwnerId(backupId);
				backupFileObject.setSyncStatus("new");
				
				fileObjectCursorUtil.insertItemInBackground(resolver, backupFileObject);
			}
			backedUp = true;
		} catch (final IOException e) {
			// An IOException from creating, writing or the failed-part check ends here, and false
			// is returned.
			Log.w(TAG, "Unable to create backup files for: " + project.getName());
		}
		return backedUp;
	}
	
	/**
	 * Walks the tree depth-first. It writes partObject's component, then for each child that has a
	 * builder writes a comma and recurses. A parent therefore precedes its children, and each
	 * child's descendants come before its next sibling. For example, a project with works w1 and
	 * w2 yields project, w1, w1's descendants, w2, w2's descendants.
	 */
	private void constructBackupPart(final SelmetorSerializable partObject, final HashMap<String, String> backupFilePathMap, 
							final String userId, final PrintWriter jsonFilePrintWriter, final ObjectMapper objMapper) {
		
		final String partClassName = partObject.getClass().getCanonicalName();
		final IfcBackupBuilder partBackUpBuilder = DataBackupService.builderMap.get(partClassName);
		// An item with no builder writes nothing. Callers check for the child's builder before
		// writing the comma, so no empty element appears between separators.
		if (partBackUpBuilder != null) {
			// The shared builder instance is cleared and given the current backupId before it
			// creates this component.
			partBackUpBuilder.clear();
			partBackUpBuilder.setBackupId(backupId);
			final Context context = SelmetorApplication.getContext();
			final ContentResolver contentResolver = context.getContentResolver();
			final BackupComponent backupComponent = partBackUpBuilder.createBackupComponent(partObject, backupFilePathMap, 
																	userId, contentResolver);
			try {
				objMapper.writeValue(jsonFilePrintWriter, backupComponent);
			} catch (final IOException e) {
				Log.e(TAG, "Unable to write backup for part:"+partClassName, e);
				partWriteFailed = true;
				// Returning here skips this part's children; the flag makes createBackup discard
				// the whole file afterwards.
				return;
			}
			
			final List<SelmetorSerializable> children = partBackUpBuilder.getChildren(partObject, 
								context.getContentResolver());
			for (final SelmetorSerializable childObject : children) {
				final String childClassName = childObject.getClass().getCanonicalName();
				// This lookup only decides whether to write the separator; the recursive call
				// looks the builder up again to do the work.
				final IfcBackupBuilder childBackupBuilder = DataBackupService.builderMap.get(childClassName);
				if (childBackupBuilder != null) {
					jsonFilePrintWriter.write(",");
					constructBackupPart(childObject, backupFilePathMap, userId, jsonFilePrintWriter, objMapper);
				}
			}
		}
	}
	//****Ends constructBackupPart*********************************************************************************************************
	
	
	
	//****Starts getBackupCreateFile*******************************************************************************************************
	public static File getBackupCreateFile(final Backup backup) {
		// The path is relative to SelmetorApplication.getDir().
		final String jsonRestoreFilePath = DataBackupService.getRestoreFilePath(backup);
		// Example: owner id p1 and backup id b7 resolve to <dataDir>/backups/p1/json/b7.
		final File jsonFile = new File(SelmetorApplication.getDir(), jsonRestoreFilePath);
		return jsonFile;
	}
	
	/**
	 * The format adds no extension, so the JSON file's name is exactly the backup id.
	 */
	@NonNull
	private static String getRestoreFilePath(final Backup backup) {
		//backups/<ownerId>/json/<backupId>
		final String jsonRestoreFilePath = MessageFormat.format(IfcBackupBuilder.FMT_BACKUPS_FILE_W_EXT, backup.getOwnerId(),
				"json", backup.getBackupId());
		return jsonRestoreFilePath;
	}
	//****Ends getBackupCreateFile*********************************************************************************************************
	

	
	//****Initial getBackup****************************************************************************************************************
	private Backup getBackup(final Project project, final String userId) {
		final Backup backup = new Backup();
		backup.setBackupId(UUID.randomUUID().toString());
		backup.setOwnerType(project.getClass().getCanonicalName());
		// The owner is the project, so the JSON file is stored under that project's folder.
		backup.setOwnerId(project.getProjectId());
		backup.setUserId(userId);
		backup.setSyncStatus("new");
		
		final Date backupDate = new Date();
		backup.setBackupDate(backupDate);
		// DateFormat.getInstance uses the default locale's short date-and-time style, so the name
		// looks like the project name, " -- ", then that formatted date.
		final String backupName = project.getName() + " -- " + DateFormat.getInstance().format(backupDate);
		backup.setName(backupName);
		return backup;
	}
	//****Ends getBackup*******************************************************************************************************************
	
}
