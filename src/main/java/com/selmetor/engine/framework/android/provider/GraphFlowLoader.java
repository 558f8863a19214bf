package com.selmetor.engine.framework.android.provider;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.selmetor.engine.framework.api.construct.GraphBuilder;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.management.library.SelmetorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the flow graph off the main thread: the saved flow file under the app directory if
 * present, otherwise the template asset.
 */
public class GraphFlowLoader extends AsyncTaskLoader<Graph>{
	private static final String ERROR_CLOSING = "Error Closing file. Its serious. Investigate!!";
	private static final String NOT_FOUND = "Could not find the flow file.";
	private static final String TAG = "GraphLoader";
	private static final String ERROR_LOADING = "Error loading flow file.";
	
	private static final String FLOWTEMPLATE_XML = "flowtemplate.xml";
	
	private String basePath = "";
	private String filename = "";
	private String templateName = "";

	public GraphFlowLoader(Context context) {
		super(context);
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Forces a fresh load every time the loader starts, since no result is cached here.
		super.forceLoad();
	}

	@Override
	public Graph loadInBackground() {
		// Uses the configured fields, which are empty strings unless set, so an unset filename
		// always falls back to the template.
		return load(basePath, filename);
	}
	
	public Graph load(String base, String filename) {
		Graph graph = null;
		Context context = getContext();
		// An empty or null template name falls back to the default template, and the field keeps
		// that value for later calls.
		templateName = TextUtils.isEmpty(templateName) ? FLOWTEMPLATE_XML : templateName ;

		try {
			// check if the flow file already exists.
			if (doesFileExistInAppDir(base, filename)) {
				graph = getGraph(base, filename);
			} else {
				// else read flow template and load the flow graph.
				graph = getGraphFromTemplate(context);
			}
		} catch (Exception e) {
			// Any failure is only logged, so callers must handle a null graph.
			Log.e(TAG, ERROR_LOADING, e);
		}
		return graph;
	}

	/**
	 * Opens the template asset named by the template name field and builds the graph from it.
	 */
	public Graph getGraphFromTemplate(Context context) throws Exception,
			IOException {
		Graph graph;
		InputStream stream = getFileInputStreamFromAssets(context, templateName);
		graph = getGraphFromInputStream(stream);
		// The stream is closed only when building succeeds; an exception from the builder skips
		// this close.
		stream.close();
		return graph;
	}
	
	/**
	 * Get the flow file from the app directory and load the graph from it.
	 * 
	 * @param base directory relative to the app directory
	 * @param filename name of the flow file
	 * @return the loaded graph, or <code>null</code> if it could not be loaded
	 */
	public Graph getGraph(String base, String filename) {
		/* get the flow file from the app directory */
		InputStream fileInput = null;
		Graph graph = null;
		try {
			// Creates the base directory as a side effect, even though only a read follows.
			File dir = new File(SelmetorApplication.getDir(), base);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, filename);
			fileInput = new FileInputStream(file);
			// deserialize it to get the graph
			graph = getGraphFromInputStream(fileInput);
			
		} catch (FileNotFoundException e) {
			// A missing file yields null rather than falling back to the template.
			Log.e(TAG, NOT_FOUND, e);
		} catch (Exception e) {
			Log.e(TAG, ERROR_LOADING, e);
		} finally {
			if (fileInput != null)
				try {
					fileInput.close();
				} catch (IOException e) {
					Log.e(TAG, ERROR_CLOSING, e);
					// its serious if this happens. A file stream is open
					// investigate!!!
				}
		}
		return graph;
	}

	/**
	 * Builds a graph from the stream; the stream is not closed here, so the caller owns it.
	 */
	public Graph getGraphFromInputStream(InputStream fileInput)
			throws Exception {
		GraphBuilder graphBuilder = new GraphBuilder();
		graphBuilder.setSource(fileInput);
		graphBuilder.buildModel();
		return graphBuilder.getResult();
	}
	
	public InputStream getFileInputStreamFromAssets(Context context, String template) throws IOException {
		return context.getAssets().open(template);
	}
	
	public boolean doesFileExistInAppDir(String base, String filename) {
		boolean exists = false;
		// An empty filename counts as not existing, which sends load to the template.
		if(!TextUtils.isEmpty(filename)){
			File dir = new File(SelmetorApplication.getDir(), base);
			// Creating the directory here means an existence check also leaves the directory
			// behind.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, filename);
			exists = file.exists();
		}
		return exists;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String path) {
		this.basePath = path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String file) {
		this.filename = file;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

}
