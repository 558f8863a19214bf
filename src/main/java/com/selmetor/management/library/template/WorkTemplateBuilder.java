/*
 * Turns a work item into a template component, and later turns that component back into a new work
 * row. When a template is saved, createTemplateComponent gives the work a fresh id, records the
 * old-to-new id pair in the shared patternMap, and copies the work's flow file into the template
 * folder. When a project is built from the template, batchCreateOperations maps the stored id to
 * another fresh id, reloads the copied flow, renames and saves it, and queues the work insert.
 * Both steps read the project's new id from patternMap, so the project must be handled first, and
 * templateId must be set before either step because it forms the file paths.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.provider.GraphFlowLoader;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Flow;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.steps.GraphFileCacheAdapter;
import com.selmetor.management.library.work.WorkContentProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class WorkTemplateBuilder implements IfcTemplateBuilder {

    /**
     * Forms the template folder path; it is empty until setTemplateId is called and is reset by
     * clear.
     */
    private String templateId;
    /**
     * Id most recently given out by createTemplateComponent; batchCreateOperations makes its own
     * id and leaves this one unchanged.
     */
    private String serverId;
    /**
     * Key in the component's idMap under which the copied flow's relative path is stored.
     */
    private static final String KEY_FLOW_PATH = "flowFilePath";


    public WorkTemplateBuilder() {
        this.templateId = "";
        this.serverId = "";
    }

	@Override
	public List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver cr) {
		// Callers must pass a Work; any other type throws ClassCastException.
		Work work = (Work)item;

		// find the corresponding assignment
		BaseCursorUtil<Assignment> util = AssignmentCursorUtil.getInstance();
		String where = BaseCursorUtil.getWhereEqualToString("assignments_workid", work.getWorkId());
		Assignment[] items = util.getItems(cr, where);

		// really only interested in the first one, if it exists at all
		List<SelmetorSerializable> children = new ArrayList<SelmetorSerializable>(1);
		// At most one child is returned: the first assignment whose work id matches, or none when
		// no row matches.
		if(items.length > 0) children.add(items[0]);

		return children;
	}

	/**
	 * Get a new server id for this work and add it to the patternMap, with its existing server id.
	 */
	@Override
	public TemplateComponent createTemplateComponent(SelmetorSerializable item,
                                                     HashMap<String, String> patternMap,
                                                     String currentUserId,
                                                     ContentResolver cr) {

		Work work = (Work)item;

        //  Use a UUID to ensure uniqueness.
		this.serverId = UUID.randomUUID().toString();
		// The old work id now points to the new one, so later components that refer to this work
		// can be rewritten through patternMap.
		patternMap.put(work.getWorkId(), this.serverId);
		// This is null when the work's project has not yet been put into patternMap.
		String newParentId = patternMap.get(work.getProjectId());

		// handle the flow file for this work
		BaseCursorUtil<FileObject> myFileUtil = FileObjectCursorUtil.getInstance();
		// The flow file row is looked up by the work id plus ".flow", so work "w7" gives fileid
		// "w7.flow".
		String where = BaseCursorUtil.getWhereEqualToString("fileid", work.getWorkId() + ".flow");
		TemplateComponent component = new TemplateComponent();

		component.setType(Work.class.getCanonicalName());
		HashMap<String, String> idMap = component.getIdMap();
		idMap.put("work_serverId", this.serverId);
		idMap.put("projects_serverId", newParentId);

		FileObject[] fileObjects = myFileUtil.getItems(cr, where);
		// Only the first matching row is used; with no row, or when its file is not on disk, the
		// component carries no file object and no flow path.
		if(fileObjects.length > 0) {
			// create a copy of the flow file...
			FileObject fileObj = fileObjects[0];
			FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil.getInstance();

			File inFile = new File(SelmetorApplication.getDir(), fileObj.getRelativeFilePath());
            if(inFile.exists())
            {
                // For templateId "t1" and serverId "abc" this gives "templates/t1/flows/abc.flow",
                // the same folder and name that batchCreateOperations later reads.
                String newFilePath = MessageFormat.format("templates/{0}/{1}/{2}{3}", this.templateId, "flows", this.serverId, ".flow");
                File outFile = new File(SelmetorApplication.getDir(), newFilePath);

                PhotoUtil.copyFileTo(inFile, outFile);

                idMap.put(KEY_FLOW_PATH, newFilePath);
                FileObject newFileObject = new FileObject();
                newFileObject.setName(outFile.getName());
                newFileObject.setRelativeFilePath(newFilePath);
                newFileObject.setOwnerType(Work.class.getCanonicalName());
                newFileObject.setOwnerId(this.serverId);
                newFileObject.setLastUpdated(fileObj.getLastUpdated());
                newFileObject.setSyncStatus("new");
                // The new file row is marked "new", is owned by the new work id and keeps the
                // source file's last-update time.
                newFileObject.setFileId(outFile.getName());

                fileObjectCursorUtil.insertItemInBackground(SelmetorApplication.getContext().getContentResolver(), newFileObject);
                component.setFileObject(newFileObject);
            }
		}

		// The stored item takes the new id, the status "new" and the new project id.
		Work tmplWork = Work.copy(work);
		tmplWork.setWorkId(this.serverId);
		tmplWork.setStatus("new");
		tmplWork.setProjectId(newParentId);

		component.setItem(tmplWork);

		return component;
	}

	@Override
	public String getServerId() {
		return this.serverId;
	}

	/**
	 * Reset the state.
	 */
	@Override
	public void clear() {
		this.serverId = "";
		this.templateId = "";
	}

	@Override
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Override
	public void batchCreateOperations(HashMap<String, String> patternMap, TemplateComponent item,
                                      BatchOperationsMap tco) {
		HashMap<String, String> idMap = item.getIdMap();
        //  Get the id from the template
		String oldServerId = idMap.get("work_serverId");
		//  Replace it with a new UUID.
        String newServerId = java.util.UUID.randomUUID().toString();
		// A second fresh id is used for the built work, so building the same template twice gives
		// distinct works; the template's id maps to it in patternMap.
		patternMap.put(oldServerId, newServerId);

        //  Get the old project id
		String oldProjId = idMap.get("projects_serverId");
        //  and then get the new project id
		String newProjId = patternMap.get(oldProjId);

        //  Get the app context
		Context context = SelmetorApplication.getContext();

		// copy the flow file
		GraphFlowLoader loader = new GraphFlowLoader(context);
		// The flow is read from the folder createTemplateComponent copied it into, under the id
		// stored in the template.
		String basePath = MessageFormat.format("templates/{0}/flows", this.templateId);
		String filename = MessageFormat.format("{0}.flow", oldServerId);
		try {
			Graph graph = loader.load(basePath, filename);

			//  Update its id to match the new server id.
			Flow flow = graph.getFlow();
			// Dashes are stripped for the flow id, so new id "12ab-34cd" gives "flow12ab34cd".
			String id = newServerId.replace("-", "");
			String flowId = "flow" + id;
			flow.setId(flowId);

			//  Save the renamed flow; saveFlow also records its file row.
			GraphFileCacheAdapter.saveFlow(flow, newProjId, newServerId);
		} catch (Exception e) {
			// A missing or unreadable flow is only logged; the work row below is still queued.
			Log.e("WorkTemplateBuilder", "Could not load flow", e);
		}

		// copy the actual work item.
		Work tmplWork = (Work)item.getItem();
		String description = tmplWork.getDescription();
		ContentValues values = new ContentValues();
		values.put("work_name", tmplWork.getName());
		values.put("work_description", description);
		values.put("work_createdBy", ApplicationSettings.getCurrentUserId(context));
		values.put("work_projectId", newProjId);
		values.put("work_flowtype", tmplWork.getFlowType());
		values.put("work_serverId", newServerId);
		// The creation and last-update fields hold the same current time in milliseconds, stored
		// as a string.
		String date = String.valueOf((new Date()).getTime());
		values.put("work_lastUpdate", date);
		values.put("work_createdon", date);
		values.put("work_status", "new");
		// The insert is only queued in tco; it runs when the caller executes the batch.
		tco.addInsertOperation(WorkContentProvider.CONTENT_URI, "com.selmetor.management.providers.work", values);
	}

}
