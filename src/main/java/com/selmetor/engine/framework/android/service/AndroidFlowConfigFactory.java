package com.selmetor.engine.framework.android.service;

import com.selmetor.engine.framework.api.IfcServiceConfig;
import com.selmetor.management.library.SelmetorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Factory to create a Configuration for the underlying flow library. Use this
 * to create valid configuration objects.
 */
public class AndroidFlowConfigFactory {
	
	private static final String C_NAME = AndroidFlowConfigFactory.class
			.getCanonicalName();
	/**
	 * Logs through java.util.logging, not the Android log used by the loader.
	 */
	private static final Logger LOGGER = Logger.getLogger(C_NAME);
	
	/**
	 * Example: project id "p7" gives the base path "p7/flows".
	 */
	private static final String FLOW_PATH_FORMAT = "{0}/flows";
	/**
	 * Example: flow id "f2" gives the file name "f2.flow".
	 */
	private static final String FORMAT_FLOW_NAME = "{0}.flow";
	
	private static final String LOG_IO_EXCEPTION = "I/O Exception occured while opening file";
	private static final String LOG_NOT_FOUND = "Could not find given flow: ";

	public static final String KEY_FLOW_ID = "FLOW_ID";
	public static final String KEY_FLOW_TYPE = "FLOW_TYPE";
	public static final String KEY_PROJECT_ID = "PROJECT_ID";
	public static final String KEY_INSTANCE_ID = "KEY_INSTANCE_ID";
	public static final String KEY_ASSIGNMENT_ID = "KEY_ASSIGNMENT_ID";

	public static final String PATH = "path";
	public static final String RESOLVER = "ctnt_reslvr";
	public static final String ACTIVITY = "Activity";

	/**
	 * Creates the service configuration associated with a flow located in
	 * assets directory.
	 * 
	 * @param parameters
	 *            map of parameters, including the asset path of the flow
	 * 
	 * @return service configuration; it has no flow input stream if the asset
	 *         could not be opened.
	 */
	public IfcServiceConfig createConfigFromAssets(
			Map<String, Object> parameters) {

		IfcServiceConfig serviceConfig = new AndroidFlowConfig();
		// fetch flow path from parameters
		String flowpath = (String) parameters.get(PATH);
		// set the parameters in the serviceConfig
		serviceConfig.setPropertiesMap(parameters);
		// open input stream
		InputStream fileInput = null;
		try {
			// The opened stream is handed to the config and never closed here; whoever consumes
			// the config owns it.
			fileInput = SelmetorApplication.getContext()
					.getAssets().open(flowpath);
			// flow location is correct formulate config
			serviceConfig.setFlowInputStream(fileInput);
		} catch (FileNotFoundException e ) {
			LOGGER.log(Level.SEVERE, LOG_NOT_FOUND + flowpath, e);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, LOG_IO_EXCEPTION,e);
		}

		return serviceConfig;
	}

	/**
	 * Creates the service configuration associated with a flow for the
	 * specified flow id.
	 * 
	 * @param parameters
	 *            map of parameters, including the project and flow ids
	 * 
	 * @return service configuration; it has no flow input stream if the flow
	 *         file could not be found.
	 */
	public IfcServiceConfig createConfigFromProject(
			Map<String, Object> parameters) {
		IfcServiceConfig serviceConfig = new AndroidFlowConfig();
		// fetch flow id from paramaters
		String projectId = (String) parameters.get(KEY_PROJECT_ID);
		String flowId = (String) parameters.get(KEY_FLOW_ID);
		// set the parameters in the serviceConfig
		serviceConfig.setPropertiesMap(parameters);
		// open input stream
		File file = getFlowFile(projectId, flowId);
		FileInputStream fileInput;
		try {
			fileInput = new FileInputStream(file);
			// flow location is correct formulate config
			serviceConfig.setFlowInputStream(fileInput);
		} catch (FileNotFoundException e) {
			// On failure the config has no flow input stream, and callers must check for null.
			LOGGER.log(Level.SEVERE, LOG_NOT_FOUND + file.getAbsolutePath(), e);
		}
		return serviceConfig;
	}

	/**
	 * Example: project "p7" and flow "f2" resolve to projs/p7/flows/f2.flow under the app
	 * directory.
	 */
	public static File getFlowFile(String projectId, String flowId) {
		File dir = new File(SelmetorApplication.getDir(), "projs");
		File projectDir = new File(dir, getBasePath(projectId));
		if (!projectDir.exists()) {
			// Creates the project directory as a side effect, even when only a path is wanted.
			projectDir.mkdirs();
		}
		File file = new File(projectDir, getFlowFileName(flowId));
		return file;
	}
	
	public static String getBasePath(String projId) {
		return MessageFormat.format(FLOW_PATH_FORMAT, projId);
	}
	
	public static String getFlowFileName(String flowId) {
		return MessageFormat.format(FORMAT_FLOW_NAME, flowId);
	}
}
