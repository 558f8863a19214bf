/*
 * Backs up and restores a Work item together with its ".flow" file for the backup builder
 * interface. Backing up copies the flow file into a folder named after the current backup id and
 * records the copy as a new file object; restoring copies that file back to the project's flow
 * path and queues insert or update operations for the file object row and the Work row.
 */
package com.selmetor.management.library.backups;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.backup.BackupComponent;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.template.BatchOperationsMap;
import com.selmetor.management.library.work.WorkContentProvider;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Stateful builder: setBackupId must be called before createBackupComponent, because the id chosen
 * there becomes part of the backup file path.
 */
public class WorkBackupBuilder implements IfcBackupBuilder {

    /**
     * Backup folder name used by createBackupComponent; setBackupId sets it and clear resets it.
     */
    private String backupId;

    @Override
    public List<SelmetorSerializable> getChildren(SelmetorSerializable obj, ContentResolver cr) {
        Work work = (Work) obj;
        BaseCursorUtil<Assignment> assignmentCursorUtil = AssignmentCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("assignments_workid", work.getWorkId());
        Assignment[] items = assignmentCursorUtil.getItems(cr, where);
        ArrayList<SelmetorSerializable> children = new ArrayList<>(1);
        for (Assignment item : items) {
            children.add(item);
        }
        return children;
    }

    @Override
    public BackupComponent createBackupComponent(SelmetorSerializable obj, HashMap<String, String> map, String currentUserId, ContentResolver cr) {
        BackupComponent component = new BackupComponent();
        Work work = (Work) obj;
        FileObjectCursorUtil myFileUtil = FileObjectCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("fileid", work.getWorkId() + ".flow");
        // Only the first file object whose fileid is the work id plus ".flow" is copied.
        FileObject[] fileObjects = myFileUtil.getItems(cr, where);
        if (fileObjects.length > 0) {
            FileObject fileObj = fileObjects[0];
            File inFile = new File(SelmetorApplication.getDir(), fileObj.getRelativeFilePath());
            // If the flow file is missing from disk, the component still carries the Work but no
            // file objects.
            if (inFile.exists()) {
                // A random UUID file name keeps several copies within the same backup folder from
                // overwriting each other.
                String backupFilePath = MessageFormat.format("backups/{0}/{1}/{2}{3}", backupId, "flows", UUID.randomUUID().toString(), ".flow");
                FileObject newFileObject = myFileUtil.createFileCopy(inFile, backupFilePath, fileObj);
                // The copy's record is inserted through the application context's resolver,
                // separately from the resolver passed in.
                myFileUtil.insertItemInBackground(SelmetorApplication.getContext().getContentResolver(), newFileObject);
                component.setFileObjects(new FileObject[]{newFileObject});
            }
        }
        component.setItem(work);
        return component;
    }

    @Override
    public IfcBackupBuilder clear() {
        backupId = "";
        return this;
    }

    @Override
    public IfcBackupBuilder setBackupId(String backupId) {
        this.backupId = backupId;
        return this;
    }

    @Override
    public IfcBackupBuilder batchCreateOperations(HashMap<String, String> pathMap, BackupComponent item, BatchOperationsMap tco) {
        Work backupWork = (Work) item.getItem();
        FileObject[] fileObject = item.getFileObjects();

        // A component built without its flow file has no file objects; only the Work row is
        // restored then.
        String fileRelativePath = (fileObject != null && fileObject.length > 0) ? fileObject[0].getRelativeFilePath() : null;
        String destRelativePath = MessageFormat.format("projs/{0}/flows/{1}.flow", backupWork.getProjectId(), backupWork.getWorkId());

        if (fileRelativePath != null && fileRelativePath.length() != 0) {
            File dir = SelmetorApplication.getDir();
            File backupFile = new File(dir, fileRelativePath);
            File newFile = new File(dir, destRelativePath);
            // An existing destination file is deleted before copying; when there is none, its
            // parent folders are created so that the copy can be written.
            if (newFile.exists()) {
                newFile.delete();
            } else {
                newFile.getParentFile().mkdirs();
            }
            FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil.getInstance();
            FileObject newFileObject = fileObjectCursorUtil.createFileCopy(backupFile, destRelativePath, fileObject[0]);

            // The lookup uses the file id of the new copy, so restoring over an existing flow
            // updates its row rather than adding a duplicate.
            String whereEqualToString = FileObjectCursorUtil.getWhereEqualToString("fileid", newFileObject.getFileId());
            FileObject[] fileObjects = fileObjectCursorUtil.getItems(SelmetorApplication.getContext().getContentResolver(), whereEqualToString);
            ContentValues values = fileObjectCursorUtil.getContentValues(newFileObject);
            if (fileObjects.length > 0) {
                tco.addUpdateOperation(FileObjectContentProvider.CONTENT_URI, "com.selmetor.management.providers.fileobject", values, whereEqualToString);
            } else {
                tco.addInsertOperation(FileObjectContentProvider.CONTENT_URI, "com.selmetor.management.providers.fileobject", values);
            }
        }

        // The Work row is matched by work_serverId and is updated when present or inserted
        // otherwise, whether or not a flow file was restored.
        String whereEqualToString = WorkCursorUtil.getWhereEqualToString("work_serverId", backupWork.getWorkId());
        WorkCursorUtil instance = WorkCursorUtil.getInstance();
        Work[] items = instance.getItems(SelmetorApplication.getContext().getContentResolver(), whereEqualToString);
        ContentValues contentValues = instance.getContentValues(backupWork);
        if (items.length > 0) {
            tco.addUpdateOperation(WorkContentProvider.CONTENT_URI, "com.selmetor.management.providers.work", contentValues, whereEqualToString);
        } else {
            tco.addInsertOperation(WorkContentProvider.CONTENT_URI, "com.selmetor.management.providers.work", contentValues);
        }

        return this;
    }
}
