/*
 * Backs up and restores a project row and its cover image. Its children in the backup tree are the
 * works whose work_projectId equals the project id. On backup, the cover image is copied to
 * backups/<projectId>/media/<uuid><ext> when a file object records it and the file exists, and the
 * old-to-new path is kept in both the component's map and the shared path map. On restore, the
 * copy is written back to the original cover path and its file object updated or inserted. The
 * project row is then updated or inserted, depending on whether its server id already exists.
 */
package com.selmetor.management.library.backups;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.backup.BackupComponent;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.template.BatchOperationsMap;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ProjectBackupBuilder implements IfcBackupBuilder {
	private String backupId;
	
	@Override
	public List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver cr) {
		final Project project = (Project) item;
		// Only the work belonging to this project is queried
		final BaseCursorUtil<Work> workCursorUtil = WorkCursorUtil.getInstance();
		final String projectId = project.getProjectId();
		final String customWhereString = BaseCursorUtil.getWhereEqualToString("work_projectId", projectId);
		final Work[] works = workCursorUtil.getItems(cr, customWhereString);
		final ArrayList<SelmetorSerializable> workSerializables = new ArrayList<SelmetorSerializable>(works.length);
		for (Work work : works) {
			workSerializables.add(work);
		}
		return workSerializables;
	}

	@Override
	public BackupComponent createBackupComponent(final SelmetorSerializable item, 
					final HashMap<String, String> backupFilePathMap,
					final String userId,
					final ContentResolver contentResolver) {
		final Project project = (Project) item;
		// grab media file object
		final FileObjectCursorUtil myFileUtil = FileObjectCursorUtil.getInstance();
		final String fileObjectCoverImageFilePath = project.getCoverImageFilePath();
		final String fileObjectWhereString = BaseCursorUtil.getWhereEqualToString(
				"filepath", fileObjectCoverImageFilePath);
		// File objects are matched on the filepath column equal to the cover image path, and only
		// the first match is used.
		final FileObject[] fileObjects = myFileUtil.getItems(contentResolver, fileObjectWhereString);
		final BackupComponent newComponent = new BackupComponent();
		final HashMap<String, String> map = newComponent.getMap();

		if (fileObjects.length > 0) { 
			final FileObject oldObject = fileObjects[0];
			// Rather than create a copy every time, maybe lets create one copy and reuse it?
			final File oldImage = new File(SelmetorApplication.getDir(), oldObject.getRelativeFilePath() );
			// If the image is missing on disk, no copy or file object is recorded, and the
			// component carries only the project.
			if (oldImage.exists()) {
				final String extension = PhotoUtil.getExtension(oldImage.getName());
				final String filename = UUID.randomUUID().toString();
				// For project p1 and UUID name u, the copy goes to backups/p1/media/u with the
				// extension appended.
				final String filePath = MessageFormat.format(IfcBackupBuilder.FMT_BACKUPS_FILE_WO_EXT, 
						project.getProjectId(), "media", filename, extension);
				final FileObject fileObject = myFileUtil.createFileCopy(oldImage, filePath, oldObject);
				myFileUtil.insertItemInBackground(SelmetorApplication.getContext().getContentResolver(), fileObject);
				// Map old image path to the backup copy path
				map.put(project.getCoverImageFilePath(), filePath);
				
				// The same map is passed down the whole backup walk, so it collects these path
				// mappings across one backup run.
				backupFilePathMap.put(project.getCoverImageFilePath(), filePath);
				
				final FileObject[] fileObjectArray = {fileObject};
				// This single file object is what DataBackupService reads on restore to request
				// the image download if it is missing.
				newComponent.setFileObjects(fileObjectArray);
			}			
		}
		newComponent.setItem(project);
		return newComponent;
	}

	@Override
	public IfcBackupBuilder clear() {
		backupId = "";
		return this;
	}

	@Override
	public IfcBackupBuilder setBackupId(final String backupId) {
		this.backupId = backupId;
		return this;
	}

	@Override
	public IfcBackupBuilder batchCreateOperations(final HashMap<String, String> backupFilePathMap, 
									final BackupComponent backupComponent, 
									final BatchOperationsMap batchOperationsMap) {
		final Project backupProject = (Project) backupComponent.getItem();
		final HashMap<String, String> map = backupComponent.getMap();
		final String fileObjectKey = backupProject.getCoverImageFilePath();
		// The entry keyed by the original cover path gives the backup copy's path. Without it the
		// image step is skipped and only the project row is restored.
		final String entryKey = map.get(fileObjectKey);
		final FileObject[] backupFileObjects = backupComponent.getFileObjects();
		if (entryKey != null && entryKey.length() != 0) {
			final File dir = SelmetorApplication.getDir();
			File fromFile = new File(dir, entryKey);
			final File toFile = new File(dir, fileObjectKey);//USE THE ORIGINAL KEY
			// An old file at the original path is removed before copying; otherwise its parent
			// directories are created.
			if (toFile.exists()) {
				toFile.delete();
			} else {
				toFile.getParentFile().mkdirs();
			}
			final FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil.getInstance();
			// The first stored file object, the only one set during backup, is the template for
			// the restored one.
			final FileObject restoredFileObject = fileObjectCursorUtil.createFileCopy(fromFile, fileObjectKey, backupFileObjects[0]);
			
			final String fileObjectWhereString = FileObjectCursorUtil.getWhereEqualToString(
					"fileid", restoredFileObject.getFileId());
			final FileObject[] fileObjectArray = fileObjectCursorUtil.getItems(
					SelmetorApplication.getContext().getContentResolver(), fileObjectWhereString);
			final ContentValues fileObjectValues = fileObjectCursorUtil.getContentValues(restoredFileObject);
			// A file-object row with the same file id is updated; otherwise a new row is inserted.
			if (fileObjectArray.length > 0) {
				batchOperationsMap.addUpdateOperation(FileObjectContentProvider.CONTENT_URI, 
						"com.selmetor.management.providers.fileobject", fileObjectValues, fileObjectWhereString);
			} else {
				batchOperationsMap.addInsertOperation(FileObjectContentProvider.CONTENT_URI, 
						"com.selmetor.management.providers.fileobject", fileObjectValues);
			}
		}

		
		final String customWhereString = ProjectCursorUtil.getWhereEqualToString("projects_serverId", 
				backupProject.getProjectId());
		final ProjectCursorUtil projectCursorUtil = ProjectCursorUtil.getInstance();
		final Project[] projects = projectCursorUtil.getItems(SelmetorApplication.getContext().getContentResolver(), 
				customWhereString);
		// Matching on the project's server id decides between update and insert, so a project
		// absent from the database is recreated.
		if (projects.length > 0) {
			final ContentValues projectValues = projectCursorUtil.getContentValues(backupProject);
			batchOperationsMap.addUpdateOperation(ProjectContentProvider.CONTENT_URI, 
					"com.selmetor.management.providers.projects", projectValues, customWhereString);
		} else {
			final ContentValues projectValues = projectCursorUtil.getContentValues(backupProject);
			batchOperationsMap.addInsertOperation(ProjectContentProvider.CONTENT_URI, 
					"com.selmetor.management.providers.projects", projectValues);
		}
		return this;
	}
}
