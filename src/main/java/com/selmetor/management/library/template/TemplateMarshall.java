/*
 * Turns a stored project into a template. The project and its descendants are serialised as one
 * JSON array into a template file, and records are stored for the template, its cover image and
 * that file. constructTemplatePart recurses through the object tree, choosing a builder by each
 * object's class name and writing one component per object. createTemplate frames the array,
 * checks the shared failure flag and saves the records. onHandleIntent runs this for each
 * requested project id and broadcasts a start state (12) and a finish state (11) with the overall
 * result.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TemplateMarshall extends AbsTemplateConstruction {

	public static final String ACTION_CREATE_TEMPLATE = "com.selmetor.management.library.createtemplate";
	
	private static final String NAME_TEMPLATE_MARSHALL = "TemplateMarshall";
	
	/**
	 * Set by constructTemplatePart when a component cannot be written, which also stops the
	 * recursion early. createTemplate resets it before each run and checks it afterwards.
	 */
	private boolean templateWriteFailed;
	
	public TemplateMarshall() {
		super(NAME_TEMPLATE_MARSHALL);
	}
	
	public void constructTemplatePart(SelmetorSerializable object, HashMap<String, String> patternMap,
			String currentUserId, PrintWriter pw, ObjectMapper mapper) {
		
		// An object whose class has no registered builder is not written, and neither are its
		// children.
		IfcTemplateBuilder builder = builderMap.get(object.getClass().getCanonicalName());
		if (builder != null) {
			Context appContext =  SelmetorApplication.getContext();
			
			ContentResolver cr = appContext.getContentResolver();
			// The builder is cleared and given the current templateId, which createTemplate sets
			// before the recursion starts.
			builder.clear();
			builder.setTemplateId(templateId);
			TemplateComponent component = builder.createTemplateComponent(object, patternMap, currentUserId, cr);
			boolean written = false;
			try {
				mapper.writeValue(pw, component);
				written = true;
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After a failed write the flag ends this call, and through the check in the loop it
			// also skips every remaining sibling at each level above.
			if (!written) {
				templateWriteFailed = true;
				return;
			}
			List<SelmetorSerializable> children = builder.getChildren(object,appContext.getContentResolver());
			for (SelmetorSerializable child : children) {
				if (templateWriteFailed) return;
				IfcTemplateBuilder foundBuilder = builderMap.get(child.getClass().getCanonicalName());
				if (foundBuilder != null) {
					// Each child needs a leading comma because its parent's component is already
					// written. For example, a project with two children that have builders gives
					// [P,C1,C2], and a child without a builder adds nothing.
					pw.write(",");
					constructTemplatePart(child, patternMap, currentUserId, pw,mapper);
				}
			}
			
		}
	}
	
	public boolean createTemplate(Project project) {
	
		boolean success = false;
		if (project == null) return success;
		
		Context appContext = SelmetorApplication.getContext();

		String currentUserId = ApplicationSettings.getCurrentUserId(appContext);
		Template template = getTemplate(project, currentUserId);
		
		// Must be set before constructTemplatePart runs, because its builders and the FileObject
		// owner ids read this field.
		this.templateId = template.getTemplateId();
		
		try {
			File file = getTemplateCreateFile(template);
			
            if (!file.exists()) {
            	file.getParentFile().mkdirs();
               file.createNewFile();
            }

            // Opened in append mode, so the array is written after any content the file already
            // holds.
            FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
            BufferedWriter bw = new BufferedWriter(fw);
            PrintWriter pw = new PrintWriter(bw);
            // The components are written as the elements of one JSON array
            pw.write("[");
             
            
            ObjectMapper mapper = new ObjectMapper();
            // Stops Jackson from closing the shared writer after each component, since several
            // writeValue calls go into one stream.
            mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
                                            
            // Shared by all recursive calls. Afterwards it is looked up with the project's cover
            // path to find the template's cover path.
            HashMap<String,String> patternMap = new HashMap<String, String>();
            templateWriteFailed = false;
            constructTemplatePart(project,patternMap,currentUserId,pw,mapper);
            pw.write("]");
            pw.flush();
            pw.close();
            // A partially written file would not be valid JSON, so it is deleted and no records
            // are created.
            if (templateWriteFailed) {
            	Log.w("TemplateConstruction", "Unable to write template file for: "+project.getName());
            	file.delete();
            	return false;
            }
            ContentResolver resolver = SelmetorApplication.getContext().getContentResolver();
            String newCoverFilePath = patternMap.get(project.getCoverImageFilePath());
            // With no mapped cover the path is empty, so no cover FileObject is stored and the
            // template's cover path is blank.
            if (newCoverFilePath == null) {
            	newCoverFilePath = "";
            }
            
            FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil.getInstance();
            if (!TextUtils.isEmpty(newCoverFilePath)) {
	            File coverFile = new File(newCoverFilePath);	            
	            FileObject coverImage = new FileObject();
	            
	            String name = coverFile.getName();
				coverImage.setFileId(name);
				coverImage.setLastUpdated(new Date());
				coverImage.setName(name);
				coverImage.setRelativeFilePath(newCoverFilePath);
				coverImage.setOwnerId(templateId);
				coverImage.setOwnerType(Template.class.getCanonicalName());
				coverImage.setSyncStatus("new");
	            fileObjectCursorUtil.insertItemInBackground(resolver, coverImage);
            }
            
            template.setCoverImageFilePath(newCoverFilePath);
            	
            TemplateCursorUtil util = TemplateCursorUtil.getInstance();
            // The template row is inserted directly, while the two FileObject records go through
            // insertItemInBackground.
            util.insertItem(resolver, template);
            if (file.exists()) {
            	String filePath = getCreateFilepath(template);
            	FileObject fileObj = new FileObject();
            	fileObj.setName(file.getName());
            	fileObj.setFileId(file.getName());
            	fileObj.setLastUpdated(new Date());
            	fileObj.setRelativeFilePath(filePath);
            	fileObj.setOwnerType(Template.class.getCanonicalName());
            	fileObj.setOwnerId(templateId);
            	fileObj.setSyncStatus("new");
            	fileObjectCursorUtil.insertItemInBackground(resolver, fileObj);
            }
            success = true;
            
        } catch (IOException e) {
        	Log.w("TemplateConstruction", "Unable to create template files for: "+project.getName());
        	success = false;
		}			
		return success;
	}
	
	/**
	 * Uses the first project whose server id matches. An unknown id returns false.
	 */
	private boolean createTemplate(String projectId) {
		boolean success = false;
		ProjectCursorUtil util = ProjectCursorUtil.getInstance();
		String where = BaseCursorUtil.getWhereEqualToString("projects_serverId", projectId);
		ContentResolver resolver = SelmetorApplication.getContext().getContentResolver();
		Project [] projects = util.getItems(resolver, where);
		if (projects.length > 0) {
			Project project = projects[0];
			success = createTemplate(project);			
		}		
		return success;
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		ArrayList<String> projectIds = extras.getStringArrayList("com.selmetor.management.library.resourceIds");
		// Nothing is broadcast when the id list is missing or empty.
		if (projectIds == null || projectIds.size() == 0) return;
		
		// The action type also serves as the broadcast action, so the caller chooses which
		// receivers hear the progress. It defaults to ACTION_CREATE_TEMPLATE.
		String actionType = extras.getString("com.selmetor.management.library.actionType", ACTION_CREATE_TEMPLATE);
		String name = extras.getString("com.selmetor.management.library.templatename","");
		
		Context appContext = SelmetorApplication.getContext();
		Intent inNotify = new Intent(actionType);
		inNotify.putExtra("com.selmetor.management.library.template_state", 12);
		appContext.sendBroadcast(inNotify);
		// retcode ends true if at least one project produced a template. For example, ids [a, b]
		// where only b succeeds still give true.
		boolean retcode = false;
		for (String projectId : projectIds) {
			boolean created = createTemplate(projectId);
			if (!retcode && created) {
				retcode = true;
			}
		}		

		if (retcode) { 
			ContentResolver resolver = appContext.getContentResolver();
			// Observers of the project URI are notified only when at least one template was
			// created.
			resolver.notifyChange(ProjectContentProvider.CONTENT_URI, null);
		}
	
		Intent outNotify = new Intent(actionType);
		outNotify.putExtra("com.selmetor.management.library.templatename", name);
		outNotify.putExtra("com.selmetor.management.library.resultCode", retcode);
		outNotify.putExtra("com.selmetor.management.library.template_state", 11);
		appContext.sendBroadcast(outNotify);		
   }
	
}
