/*
 * Keeps loaded flow graphs in a static map keyed by file name and writes their flows to app
 * storage, recording each saved file as a file object marked "new" for sync. A caller sets base
 * path, file name, project id, work id and template on the shared instance, then gets a loader
 * that reads those fields to reuse or load a cached graph. Entries are marked in use when fetched
 * and done when released. Saving runs in an intent service that calls saveItem, which evicts an
 * entry only if the flow was written and the entry was marked done.
 */
package com.selmetor.management.library.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.Gravity;
import android.widget.Toast;

import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.engine.framework.api.impl.FlowPersistence;
import com.selmetor.engine.framework.api.model.Flow;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class GraphFileCacheAdapter {

	/**
	 * Used by the loader to strip dashes from the work id when it builds the flow id.
	 */
	static final String DASH = "-";
	static final String EMPTY = "";
	public static final String FLOW = "flow";

	/**
	 * Work id "w1" gives "w1.flow".
	 */
	private static final String FORMAT_FLOW_NAME = "{0}." + FLOW;

	/**
	 * Stored on cached objects: in use after getItemForUse, done after markDoneUsing; saveItem
	 * evicts only entries in the done state.
	 */
	private static final int STATE_NODE_DONE = 2;
	private static final int STATE_NODE_INUSE = 1;
	/**
	 * Static, so entries outlive any adapter instance and are reached directly by the loader and
	 * by saveItem.
	 */
	static HashMap<String, GraphFileObject> fileMap = new HashMap<String, GraphFileObject>();
	private static GraphFileCacheAdapter fileCacheAdapter;
	/**
	 * Project "p" and work "w" give "projs/p/flows/w.flow", the relative path stored on the file
	 * object.
	 */
	public static final String FILE_PATH_FORMAT = "projs/{0}/flows/{1}."+FLOW;
	private static final String DIR_PATH_FORMAT = "projs/{0}/flows";


	/**
	 * Set by the caller before getLoader and read directly by GraphFileLoader.loadInBackground;
	 * filename is the cache key.
	 */
	String basePath = "";
	String filename = "";
	String projectId;
	String workId;
	private String template = "";

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}


	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	private GraphFileCacheAdapter() {
		// prevent direct instantiation
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static final GraphFileCacheAdapter getInstance(Context context) {
		if (fileCacheAdapter == null) {
			fileCacheAdapter = new GraphFileCacheAdapter();
		}
		return fileCacheAdapter;
	}


	/**
	 * Returns null for an id that is not cached; otherwise marks it in use, which keeps saveItem
	 * from evicting it until markDoneUsing is called.
	 */
	public GraphFileObject getItemForUse(String id) {
		GraphFileObject fileObject = fileMap.get(id);
		if( null == fileObject){
			return null;
		}
		fileObject.setState(STATE_NODE_INUSE);
		return fileObject;
	}

	public void addItemToCache(String filename, GraphFileObject fileObject) {
		fileMap.put(filename, fileObject);
	}

	/**
	 * When an entry already exists for the name, it is kept and the passed graph is ignored; only
	 * a new entry gets the graph and the file id.
	 */
	public void addItemToCache(String filename, Graph graph) {
		GraphFileObject fileObject = fileMap.get(filename);
		if( null == fileObject){
			fileObject = new GraphFileObject();
			fileObject.setGraph(graph);
			fileObject.setFileId(filename);
		}
		addItemToCache(filename, fileObject);
	}

	/**
	 * The service saves the item off the main thread and then sends an empty message to this
	 * handler to signal that it has finished.
	 */
	public void saveItemInBackground(String filename, Handler messenger) {

		Intent intentObject = new Intent(SelmetorApplication.getContext(),
				GraphFileIntentService.class);
		Bundle dataBundle = new Bundle();
		dataBundle.putString(GraphFileIntentService.KEY_ITEM_ID, filename);
		Messenger messenger1 = new Messenger(messenger);
		intentObject.putExtra(GraphFileIntentService.KEY_MSGR, messenger1);
		intentObject.putExtras(dataBundle);
		SelmetorApplication.getContext().startService(intentObject);
		
	}

	/**
	 * Unknown ids do nothing; if the write fails the entry stays cached, and only an entry marked
	 * done is evicted after a successful save.
	 */
	public static void saveItem(String fileId) {
		GraphFileObject fileObject = fileMap.get(fileId);
		if (null != fileObject) {
			if (!GraphFileCacheAdapter.saveFlowChecked(fileObject.getGraph().getFlow(), fileObject.getProjectId(), fileObject.getWorkId())) {
				return;
			}
			if (null != fileObject && fileObject.getState() == STATE_NODE_DONE) {
				fileMap.remove(fileId);
			}
		}
	}

	/**
	 * Marks the item as done; it is only removed from the cache
	 * the next time it is saved.
	 * @param id
	 */
	public void markDoneUsing(String id) {
		GraphFileObject fileObject = fileMap.get(id);
		if( null == fileObject){
			return;
		}
		fileObject.setState(STATE_NODE_DONE);
	}

	
	/**
	* This will save the flow and create a file object if not created yet.
	 * @param flow
	 * @param projectId
	 * @param workId
	 */
	public static void saveFlow(Flow flow, String projectId, String workId) {
		// The success result is dropped; a failure is shown only through the toast.
		saveFlowChecked(flow, projectId, workId);
	}

	/**
	 * Writes the flow to the app directory under projs/<project>/flows/<work>.flow, creating
	 * directories as needed; any exception shows a centered long toast and returns false without
	 * touching the file-object record.
	 */
	private static boolean saveFlowChecked(Flow flow, String projectId, String workId) {
		
		FlowPersistence manager = new FlowPersistence();
		File baseDir = new File(SelmetorApplication.getDir(),	getBasePath(projectId));
		if (!baseDir.exists()){
			baseDir.mkdirs();
		}
		String flowName = getFlowFileName(workId);
		
		File saveFile = new File(baseDir, flowName);
		
		try {
			manager.saveFlowToFile(flow, saveFile);
		} catch (Exception e) {
			Toast toast = Toast.makeText(SelmetorApplication.getContext(), R.string.error_saving_flow, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return false;
		}
		// The file object is recorded only after the write succeeds.
		saveFileObject(saveFile, workId, projectId);
		return true;
	}
	
	/**
	 * This will save a file object and create one if necessary.
	 * @param file
	 * @param workId
	 * @param projectId
	 */
	private static void saveFileObject(File file, String workId, String projectId) {
		
		// The file name, e.g. "w.flow", is the id used for the lookup and for a new record.
		String fileId = file.getName();
		String whereSelectionClause = BaseCursorUtil.getWhereEqualToString("fileid", fileId); 
		FileObjectCursorUtil objectCursorUtil = FileObjectCursorUtil.getInstance();
		ContentResolver resolver = SelmetorApplication.getContext().getContentResolver();
		FileObject[] fileObjectArray = objectCursorUtil.getItems(resolver, whereSelectionClause);
		// An existing record gets sync status "new", the relative path and the current time;
		// otherwise a new record is inserted, owned by the work id with the Work class name as
		// owner type. Both writes go through the background methods.
		if( fileObjectArray.length > 0 ){
			fileObjectArray[0].setSyncStatus("new");
			String relativePath = getFlowFilePath(projectId, workId);
			fileObjectArray[0].setRelativeFilePath(relativePath);
			fileObjectArray[0].setLastUpdated(new Date());
			objectCursorUtil.updateItemInBackground(resolver, fileObjectArray[0], whereSelectionClause);
		}else{
			FileObject fileObj = new FileObject();
			fileObj.setFileId(fileId);
			fileObj.setOwnerId(workId);
			fileObj.setOwnerType(Work.class.getCanonicalName());
			fileObj.setSyncStatus("new");
			fileObj.setLastUpdated(new Date());
			String relativePath = getFlowFilePath(projectId, workId);
			fileObj.setRelativeFilePath(relativePath);

			objectCursorUtil.insertItemInBackground(resolver, fileObj);
		}
	}
	
	/**
	 * Joined with getFlowFileName under the app directory, this matches getFlowFilePath, so the
	 * file lands where the record says.
	 */
	public static String getBasePath(String projectId){
		String path = MessageFormat.format(DIR_PATH_FORMAT, projectId);
		return path;
	}
	public static String getFlowFileName(String workId){
		String flowFileName = MessageFormat.format(FORMAT_FLOW_NAME, workId);
		return flowFileName;
	}
	/**
	 * Will return the path to the stored file.
	 * @param projectId
	 * @param workId
	 * @return
	 */
	public static String getFlowFilePath(String projectId, String workId){
		String path = MessageFormat.format(FILE_PATH_FORMAT, projectId, workId);
		return path;
	}


	private GraphFileLoader loader;

	/**
	 * A new loader is built when there is none or its context differs from the one passed, so a
	 * loader is reused only for the same context.
	 */
	public GraphFileLoader getLoader(Context context) {
		if( null == loader || loader.getContext() != context ){
			loader = new GraphFileLoader(context, this);
		}
		return loader;
	}

	/**
	 * Template name passed to GraphFlowLoader when the graph is not cached yet.
	 */
	public void setTemplate(String template) {
		this.template = template;
	}
	public String getTemplate() {
		return template;
	}


}
