/*
 * Holds the REST path templates and host settings used to build service calls; brace parts such as
 * {installId} are placeholders in the paths. Interface fields are implicitly public, static and
 * final, so every entry is a constant.
 */
package com.selmetor.management.library;

/**
 * Just a holding point for the parameters or things we need to make
 * a service call.
 * 
 *
 */
public interface ServiceParams {
	public static String REGISTER_URL 	= "/rest/registration/{name}/{auth}";
	
	public static String AUTH_URL  		= "/rest/auth";
	
	public static String SYNC_URL_ 		= "/rest/sync";
	
	public static String SYNC_URL_TYPE   = "/rest/sync/{type}/{status}";
	
	public static String HTTP_PORT_SCHEME = "http://";
	
	public static final String PROD_BASE_URL = "service.example";
	
	public static final String DEV_BASE_URL = "192.168.1.65";
	
	/**
	 * PROD is a compile-time constant set to true, so BASE_URL resolves to PROD_BASE_URL even
	 * though it is declared first. Changing PROD switches the host.
	 */
	public static final String BASE_URL = ServiceParams.PROD ? PROD_BASE_URL : DEV_BASE_URL;
	
	public static final boolean PROD = true;
		
	public static String FILE_STREAM_URL = "/rest/file/{fileId}/filestream";
	
	public static String FEATURED_FILE_STREAM_URL = "/rest/featured/file/{fileId}/filestream";
	
	public static String FEATURED_FILE_URL = "/rest/featured/file/{fileId}";
	
	public static String FILE_SYNC_URL = "/rest/file/{fileId}";
	
	public static String FILE_POST_URL = "/rest/file/installation/{installId}";
	
	public static String BIG_SYNC_URL = "/rest/bigcookie/installation/{installId}";
	
	public static String PROFILE_SYNC_URL = "/rest/profiles";
	
	public static String TEMPLATES_URL = "/rest/featured/templates";
	
	public static String PROFILE_CONTAINING_URL="/rest/profiles/contains";
}
