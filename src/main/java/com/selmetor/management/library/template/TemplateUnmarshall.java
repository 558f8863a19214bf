package com.selmetor.management.library.template;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.ProjectContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds projects from stored templates in the background, reporting state 12 when it starts and
 * 11 when it ends, both as a broadcast and in the "SelmetorSettings" preferences.
 */
public class TemplateUnmarshall extends AbsTemplateConstruction {
	
	/** Waits of 50 ms for a template's missing files before giving up on it (about 30 s). */
	private static final int MAX_FILE_WAITS = 600;
	private int fileWaits;

	public TemplateUnmarshall() {
		super("TemplateUnmarshal");
	}
	
	private boolean createProject(Template item) {
		boolean retcode = false;
		File file = this.getTemplateCreateFile(item);
		ObjectMapper mapper = new ObjectMapper();
		try {
			TemplateComponent[] components = mapper.readValue(file, TemplateComponent[].class);
			/**
			 * The component builders require that all files be on the local filesystem before 
			 * doing their thing. This may not be true, so wait until they are and try it again.
			 */
			boolean tryAgain = !this.checkForFiles(components);
			// While any referenced file is missing, this sleeps 50 ms and tries again, at most
			// MAX_FILE_WAITS times; then the template is given up and false is returned.
			if(tryAgain && fileWaits < MAX_FILE_WAITS) {
				fileWaits++;
				this.template = item;
				Thread.sleep(50);
				retcode = createProject(item);
			} else if(!tryAgain) {
				// One pattern map is shared by all components, so a component whose builder looks
				// up a parent's new id must come after that parent in the file.
				HashMap<String, String> patternMap = new HashMap<String, String>();
				BatchOperationsMap tco = new BatchOperationsMap();
				this.templateId = item.getTemplateId();
				for (TemplateComponent template : components) {
					String type = template.getType(); 

					// Every component type in the file must have a builder under its exact type
					// string, or the next line throws a NullPointerException, which is not caught
					// here.
					IfcTemplateBuilder builder = this.builderMap.get(type);
					builder.setTemplateId(this.templateId);
					builder.batchCreateOperations(patternMap, template, tco);
				}
				
				// No row is written until every component has queued its operations, so a failure
				// while building leaves nothing half-created.
				tco.executeAll();
				
				retcode = true;
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return retcode;
	}
	
	/**
	 * Only the first template row matching the server id is used; with no match this returns false
	 * without touching anything.
	 */
	private boolean createProject(String templateServerId)
	{
		boolean retcode = false;
		TemplateCursorUtil util = TemplateCursorUtil.getInstance();
		String ws = BaseCursorUtil.getWhereEqualToString("template_serverId", templateServerId);
		Template[] items = util.getItems(SelmetorApplication.getContext().getContentResolver(), ws);
		if(items.length > 0) {
			fileWaits = 0;
			retcode = createProject(items[0]);
		}
		return retcode;
	}
	
	/**
	 * Iterate and check for files on the local filesystem. Returns false if any is missing.
	 */
	private boolean checkForFiles(TemplateComponent[] components) {
		boolean retcode = true;
		
		for (TemplateComponent template : components) {
			FileObject fileObject = template.getFileObject();
			
			// Components with no file object need nothing on disk and never cause a wait.
			if(fileObject == null) continue;
			String path = fileObject.getRelativeFilePath();
			File file = new File(SelmetorApplication.getDir(), path);
			boolean fileExists = file.exists();
			if(!fileExists) return false;
		}
		
		
		return retcode;
	}

	/**
	 * @param intent has in its bundle:
	 * * An {@code ArrayList<String>} of templateServerIds to be used to build a project.
	 * * An {@code String} actionType of the broadcast to use.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean retcode = false;
		
		Bundle extras = intent.getExtras();
		
		ArrayList<String> templateServerIds = extras.getStringArrayList("com.selmetor.management.library.resourceIds");
		// Bail unless there is something to process
		if(templateServerIds == null || templateServerIds.size() == 0) return;
		// The broadcast to use.
		String actionType = extras.getString("com.selmetor.management.library.actionType", "com.selmetor.management.library.templateused");
		
		// Broadcast the fact that it started
		Context context = SelmetorApplication.getContext();
		Intent responseIntent = new Intent(actionType);
		responseIntent.putExtra("com.selmetor.management.library.template_state", 12);
		context.sendBroadcast(responseIntent);
		// Save its state.
		SharedPreferences pref = context.getSharedPreferences("SelmetorSettings", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("com.selmetor.management.library.template_state", 12);
		edit.commit();
		
		for (String templateServerId : templateServerIds) {
			boolean tmpcode = createProject(templateServerId);
			// The result is true if at least one template produced a project, so a partly failed
			// batch still reports success.
			retcode = retcode || tmpcode;
		}
		
		
		// Project observers are notified only when something was created.
		if(retcode) {
			context.getContentResolver().notifyChange(ProjectContentProvider.CONTENT_URI, null);
		}
		
		// Save its state.
		edit.putInt("com.selmetor.management.library.template_state", 11);
		edit.commit();
		
		Intent unmarshalledIntent = new Intent(actionType);
		unmarshalledIntent.putExtra("com.selmetor.management.library.resultCode", retcode);
		unmarshalledIntent.putExtra("com.selmetor.management.library.template_state", 11);
		context.sendBroadcast(unmarshalledIntent);
	}
	
}
