package com.selmetor.management.library;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.selmetor.engine.framework.android.provider.GraphFlowLoader;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.model.Flow;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.steps.GraphFileCacheAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;

/**
 * One-shot startup service for newbies
 */
public class StarterProjectsService extends IntentService {
	
	/**Tutorial notebook template */
	private static final String NOTEBOOKTEMPLATE_XML = "notebooktemplate.xml";
	public static final String KEY_MSGER = "keyMsger";
	private static final String SERVICE_NAME = "StarterProjectsService";

	/**
	 * Create an IntentService
	 */
	public StarterProjectsService() {
		super(SERVICE_NAME);
	}

	/**
	 * @param name
	 */
	public StarterProjectsService(String name) {
		super(name);
	}

	/**
	 * Runs only while "newInstall" is true and the projects table is empty. If projects already
	 * exist, the flag stays true and the check repeats on the next start.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = SelmetorApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
		boolean newInstall = prefs.getBoolean("newInstall", true);
		
		//We only load starter projects for brand new installs.
		if(newInstall) {
			int projs = getProjectCount(context);
			//do we have projects yet?
			if(projs <= 0) {
				//no projects, we're a new user.
				// create an empty parm map
				HashMap<String, String> parmMap = new HashMap<String, String>(0);
				
				//read the creation script
				execSQLFromAssetFile("howtoproj_create.sql", context, parmMap);
				
				//build the tutorial flow from its template and save it
				GraphFlowLoader loader = new GraphFlowLoader(context);
				loader.setTemplateName(NOTEBOOKTEMPLATE_XML);
				
				try {
					Graph tutorialGraph = loader.getGraphFromTemplate(context);
					Flow flow = tutorialGraph.getFlow();
					// Removing the dashes gives "younotebooktutorial", so the id becomes
					// "flowyounotebooktutorial".
					String flowId = "you--notebooktutorial".replace("-", "");
					flowId =  "flow" + flowId;
					
					flow.setId(flowId);
					
					GraphFileCacheAdapter.saveFlow(flow, "you--howtoproject", "you--notebooktutorial");
				} catch (Exception e) {
					// A failed flow build is only printed; the cover copy, the flag and the
					// message still go ahead.
					e.printStackTrace();
				}
				
				// copy over the picture for this project.
				FileObjectCursorUtil util = FileObjectCursorUtil.getInstance();
				util.copyFileFromAsset(context, 
						"howtoproject_cover.png", 
						"projs/you--howtoproject/pics/you--howtoproject_cover.png");
				
				// The flag is cleared only after the sample rows, flow and cover are in place.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("newInstall", false);
				editor.commit();
				
				
				Bundle extras = intent.getExtras();
				sendMessage(extras);
				
				
			}
		}
	}

	/**
	 * Sends an empty Message to the Messenger stored under KEY_MSGER. A RemoteException is logged,
	 * not rethrown.
	 */
	private void sendMessage(Bundle extras) {
		Messenger msger = (Messenger) extras.get(KEY_MSGER);
		Message msg = Message.obtain();
		try {
			msger.send(msg);
		} catch (RemoteException e) {
			Log.w("StarterProjectsService", e);
		}
		
	}

	/**
	 * Moves the sample project, its flow and pictures from the placeholder "you--" ids
	 * over to ids of the current user, once.
	 * @param context
	 */
	public static void makeSampleProjectsSafeForSync(Context context) {
		// Guarded by "samplesAdj", which is set only at the end, so this runs once per install.
		SharedPreferences prefs = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
		boolean converted = prefs.getBoolean("samplesAdj", false);
		if(!converted) {
			// create an empty parm map
			HashMap<String, String> parmMap = new HashMap<String, String>(0);
			
			String currentUserId = ApplicationSettings.getCurrentUserId(context);
			currentUserId = currentUserId.replace("@", "-at-");
			String userId = currentUserId + "--";
			
			// Keys are regexes passed to replaceAll, so the braces are escaped; this key matches
			// "{name}--".
			parmMap.put("\\{name\\}--", userId);
			
			//flow ids use the user prefix without dashes and dots
			String nbTemplate = userId;
			nbTemplate = nbTemplate.replace("-", "");
			nbTemplate = nbTemplate.replace(".", "");
			// For example, "ann-at-x.org--" becomes "flowannatxorg".
			nbTemplate = "flow" + nbTemplate;
			
			parmMap.put("flow\\{name\\}", nbTemplate);
			
			//read the flow.
			GraphFlowLoader loader = new GraphFlowLoader(context);
			String where = "projs/{0}/flows";
			where = MessageFormat.format(where, "you--howtoproject");
			String filename = "{0}.flow";
			filename = MessageFormat.format(filename, "you--notebooktutorial");
			try {
				// an install without the sample flow has none to move: load would hand back the default template
				if (loader.doesFileExistInAppDir(where, filename)) {
					Graph load = loader.load(where, filename);
					//set a new id on it
					Flow flow = load.getFlow();
					String safeId = ApplicationSettings.getCurrentUserId(context);
					safeId = safeId.replace("@", "at");
					safeId = safeId.replace(".", "");
					safeId = safeId.replace("-", "");
					String flowId = "flow" + safeId + "notebooktutorial";
					flow.setId(flowId);
				
					GraphFileCacheAdapter.saveFlow(flow, 
							userId + "howtoproject", 
							userId + "notebooktutorial");
				}
			} catch (Exception e) {
				Log.e("StarterProjectsService", "Failed to save flow. ", e);
			} 
			// The placeholder flow is removed whether or not the save succeeded, so the rename
			// loop below never sees it.
			File flowFile = new File(SelmetorApplication.getDir(), "projs/you--howtoproject/flows/you--notebooktutorial.flow");
			flowFile.delete();
			
			
			//Replace user ids and project ids
			execSQLFromAssetFile("howtoproj_update.sql", context, parmMap);
			
			FileObjectCursorUtil util = FileObjectCursorUtil.getInstance();
			
			//Rename the flow file,
			File flowDir = new File(SelmetorApplication.getDir(), "projs/you--howtoproject/flows");			
			String target = "projs/{0}howtoproject/flows/";
			target = MessageFormat.format(target, userId);
			
			File[] flows = flowDir.listFiles();
			if(flows != null) {
				for (File flow : flows) {
					String name = flow.getName();
					// For example, "you--howtoproject_cover.png" becomes
					// "ann-at-x.org--howtoproject_cover.png".
					String renamed = name.replace("you--", userId);
					
					util.moveFile(flow, target + renamed);
				}
			}
			
			//move out the pic
			File projPicsDir = new File(SelmetorApplication.getDir(), "projs/you--howtoproject/pics");			
			target = "projs/{0}howtoproject/pics/";
			target = MessageFormat.format(target, userId);
			
			File[] pics = projPicsDir.listFiles();
			if(pics != null) {
				for (File pic : pics) {
					String name = pic.getName();
					String renamed = name.replace("you--", userId);
					
					util.moveFile(pic, target + renamed);
				}
			}
			
			//clean up what we can.
			projPicsDir.delete();
			flowDir.delete();
			flowDir.getParentFile().delete();
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("samplesAdj", true);
			editor.commit();
		}
	}
	
	/**
	 * Runs the asset one statement per line. Each key is applied as a regex, and each value is a
	 * replacement string in which $ and \ are special. The order of keys follows the HashMap. An
	 * IOException is logged, and the remaining lines are skipped.
	 */
	public static void execSQLFromAssetFile(String filename, Context context, HashMap<String, String> parmMap) {
		try {
			RawQueryProvider provider = new RawQueryProvider(context);
			InputStream inputStream = context.getAssets().open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = reader.readLine();
			do {
				Set<String> keySet = parmMap.keySet();
				for (String key : keySet) {
					line = line.replaceAll(key, parmMap.get(key));
				}
				
				provider.execSql(line);
				line = reader.readLine();
			} while(line != null);
			
			reader.close();
		} catch (IOException e) {
			Log.w("StarterProjectsService", "SQL run failed for " + filename, e);
		}
	}
	
	/**
	 * Simple count of the projects
	 * @param context
	 * @return the project count.
	 */
	public int getProjectCount(Context context) {
		RawQueryProvider queryProvider = new RawQueryProvider(context);
		Cursor cursor = queryProvider.runRawQuery("select count(*) from projects");
		int count = queryProvider.getCount(cursor);
		cursor.close();
		return count;
	}
}
