package com.selmetor.management.library.project;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;

import java.io.File;
import java.text.MessageFormat;

/**
 * This loader does several things:
 * 1. Makes certain that the directory structure is ready to hold 
 * a project report file.
 * 2. Returns the hook of a file where the calling activity can dump
 * 		the data.
 */
public class CSVProjectReportLoader extends AsyncTaskLoader<File> {
	
	//internal file and directory construction constraints
	private static final String FLOW_PATH_FORMAT = "projs/{0}/flows";
	/**
	 * Example: work id 42 gives "42.flow".
	 */
	private static final String FORMAT_FLOW_NAME = "{0}.flow";
	
	//internal variables
	private Project project;
	/**
	 * With the default empty name the returned File is the download directory itself.
	 */
	private String outputFilename = "";
	
	
	public CSVProjectReportLoader(Context context) {
		super(context);
	}


	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		super.forceLoad();
	}


	@Override
	public File loadInBackground() {
		
		//create the output directory if necessary
		File root = Environment.getExternalStorageDirectory();
		// The download directory on external storage holds every report file.
		File download = new File(root.getAbsolutePath() + "/download");
		download.mkdirs();
		
		//open a file for writing
		File file = new File(download, getOutputFilename());
		// Creates the parent folders of a name that contains subdirectories, e.g. "a/b.csv"; the
		// file is not created.
		file.getParentFile().mkdirs();
		
		//return a pointer to the output file;
		return file;
	}
	
	
	/**
	 * Get the base path to use when saving flows for the specified project
	 * id. 
	 */
	public String getBasePath(String projectId) {
		// Example: project id "p1" gives "projs/p1/flows".
		String formattedPath = MessageFormat.format(FLOW_PATH_FORMAT, projectId);
		return formattedPath;
	}
	
	
	/**
	 * Get the flow file name for a particular work object.
	 */
	public String getFlowFileName(Work work) {
		String formattedName = MessageFormat.format(FORMAT_FLOW_NAME, work.getWorkId());
		return formattedName;
	}


	public String getOutputFilename() {
		return outputFilename;
	}


	public void setOutputFilename(String outputFilename) {
		this.outputFilename = outputFilename;
	}
	
	
	public void setProject(Project p) {
		this.project = p;
	}
}
