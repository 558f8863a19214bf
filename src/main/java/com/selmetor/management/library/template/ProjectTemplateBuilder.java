/*
 * Captures a project as a template component and later recreates it as a new project. getChildren
 * gathers the project's works plus at most one participant, the current user's, so a caller can
 * walk them with their own builders. createTemplateComponent gives the project a random id,
 * records old-to-new values for the project id and cover path in the shared pattern map, and
 * copies the cover image under templates/<templateId>/media, so setTemplateId should be called
 * first or that folder segment is empty. batchCreateOperations maps the template's id to yet
 * another new id, copies the cover under projs/<newId>/pics and queues inserts for the file row
 * and the project row.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ProjectTemplateBuilder implements IfcTemplateBuilder {

    /**
     * Used only as a folder segment in the cover copy path; stays empty until setTemplateId is
     * called.
     */
    private String templateId = "";

    /**
     * Id given to the project by the last createTemplateComponent call.
     */
    private String serverId = "";

    @Override
    public List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver cr) {
        Project p = (Project) item;

        // get the child objects
        final BaseCursorUtil<Work> cursorUtil = WorkCursorUtil.getInstance();
        String projectId = p.getProjectId();

        // get the works that belong to the specified project id
        String where = BaseCursorUtil.getWhereEqualToString(
                "work_projectId", projectId);
        // Every work whose work_projectId equals the project id.
        Work[] items = cursorUtil.getItems(cr, where);

        // wrap them on a list so we can merge with the participants
        ArrayList<SelmetorSerializable> list = new ArrayList<SelmetorSerializable>(items.length);
        for (Work w : items) { list.add(w); }

        // get the participants for the project
        BaseCursorUtil<Participant> cursorUtil1 = ParticipantCursorUtil.getInstance();

        // for this we will get the participant object of the current user for the project
        Context context = SelmetorApplication.getContext();
        where = BaseCursorUtil.getWhereEqualToAndString(
                "participant_projectId", projectId, "participant_personId", ApplicationSettings.getCurrentUserId(context));
        Participant[] items1 = cursorUtil1.getItems(cr, where);

        // Only the first matching row is added; if the current user has no participant row, the
        // list holds works alone.
        if (items1.length > 0) list.add(items1[0]);

        return list;
    }

    @Override
    public TemplateComponent createTemplateComponent(SelmetorSerializable item, HashMap<String, String> patternMap, String currentUserId, ContentResolver cr) {
        Project p = (Project) item;
        Project tmplProject = Project.copy(p);

        // save the new id
        this.serverId = UUID.randomUUID().toString();
        // Builders for child items look up the new id under the original project id, as
        // ParticipantBuilder does for its project id.
        patternMap.put(p.getProjectId(), this.serverId);

        // get the file location of the photo and load it
        final FileObjectCursorUtil myFileUtil = FileObjectCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString(
                "filepath", p.getCoverImageFilePath());
        // File rows whose filepath equals the cover path; only the first one is used.
        FileObject[] fileObjects = myFileUtil.getItems(cr, where);

        TemplateComponent tp = new TemplateComponent();
        tp.setType(Project.class.getCanonicalName());

        // The id map carries values that batchCreateOperations reads back, above all
        // projects_serverId.
        HashMap<String, String> map = tp.getIdMap();
        map.put("projects_serverId", this.serverId);
        map.put("projects_owner", p.getOwnerId());

        // Stays empty when no file row matches or the file is gone from disk, so the template
        // project then has no cover path.
        String newFilePath = "";
        if (fileObjects.length > 0) {

            FileObject oldFileObject = fileObjects[0];
            // update with the new folder
            File inFile = new File(SelmetorApplication.getDir(), oldFileObject.getRelativeFilePath());
            if (inFile.exists()) {
                // The extension is appended straight after the new random name with no separator
                // added by this code.
                String ext = PhotoUtil.getExtension(inFile.getName());

                // create a new file name.
                String newFileName = UUID.randomUUID().toString();

                // Note this is only for the template file
                final String path = MessageFormat.format("templates/{0}/{1}/{2}{3}",
                        templateId,
                        "media",
                        newFileName,
                        ext);
                FileObject newFileObject = myFileUtil.createFileCopy(inFile, path, oldFileObject);

                map.put("projects_coverFileId", path);

                // save new path so we can update projects associated with this file
                patternMap.put(p.getCoverImageFilePath(), path);
                newFilePath = path;
                tp.setFileObject(newFileObject);
            }

        }

        tmplProject.setProjectId(this.serverId);
        tmplProject.setCoverImageFilePath(newFilePath);

        tp.setItem(tmplProject);

        return tp;
    }

    @Override
    public String getServerId() {
        return this.serverId;
    }

    @Override
    public void clear() {
        this.serverId = "";
        this.templateId = "";
    }

    public String getTemplateId() {
        return this.templateId;
    }

    @Override
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public void batchCreateOperations(HashMap<String, String> patternMap,
                                      TemplateComponent item,
                                      BatchOperationsMap tco) {


        // set project to new uuid id
        String oldServerId = item.getIdMap().get("projects_serverId");
        String newServerId = UUID.randomUUID().toString();
        patternMap.put(oldServerId, newServerId);

        FileObject fileObject = item.getFileObject();

        // A component with no file object, or an empty path, skips the cover copy and leaves the
        // cover id empty.
        String oldFilePath = fileObject == null ? "" : fileObject.getRelativeFilePath();
        String newCoverFilePath = "";

        if (oldFilePath != null && oldFilePath.length() != 0) {
            // The value held here is the file extension taken from the old path.
            String folder = PhotoUtil.getExtension(oldFilePath);

            // build new relative path
            newCoverFilePath = MessageFormat.format("projs/{0}/pics/{1}{2}",
                    newServerId,
                    UUID.randomUUID().toString(),
                    folder);

            // generate new file path
            File file = SelmetorApplication.getDir();
            File old = new File(file, oldFilePath);
            File newone = new File(file, newCoverFilePath);

            // create the pic folder for the new project id
            newone.getParentFile().mkdirs();

            // copy original file to the new directory
            PhotoUtil.copyFileTo(old, newone);

            // set the sync status of the file to new
            ContentValues values = new ContentValues();
            // The file id is the new file's name, the random name plus extension.
            values.put("fileid", newone.getName());
            values.put("ownerid", newServerId);
            values.put("ownertype", Project.class.getCanonicalName());
            values.put("filepath", newCoverFilePath);
            // Keeps the last-updated time of the source file object rather than the copy time.
            values.put("last_updated", String.valueOf(fileObject.getLastUpdated().getTime()));
            values.put("syncstatus", "new");

            tco.addInsertOperation(FileObjectContentProvider.CONTENT_URI, "com.selmetor.management.providers.fileobject", values);
        }

        // insert the project
        Project tmplProject = (Project) item.getItem();

        String description = tmplProject.getDescription();

        // create the content values
        ContentValues values = new ContentValues();
        values.put("projects_name", tmplProject.getName());
        values.put("projects_description", description);
        // Owner is the current user, not the owner recorded in the template.
        values.put("projects_owner", ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext()));
        values.put("projects_serverId", newServerId);
        // Empty string when no cover was copied.
        values.put("projects_coverFileId", newCoverFilePath);
        values.put("projects_datecreated", String.valueOf(tmplProject.getCreatedOn().getTime()));
        values.put("projects_lastUpdate", String.valueOf(tmplProject.getLastUpdate().getTime()));
        // Marks the project as new so the sync side treats it as not yet on the server.
        values.put("projects_status", "new");

        tco.addInsertOperation(ProjectContentProvider.CONTENT_URI, "com.selmetor.management.providers.projects", values);
    }
}
