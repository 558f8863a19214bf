/*
 * Defines the projects table for the shared base provider: its create statement, column names, URI
 * patterns and MIME types. The base provider reaches the table through the overridden getters. The
 * KEY_ constants are the only link between this schema and ProjectCursorUtil's mapping, so a
 * column rename must change both the constant and TABLE_CREATE.
 */
package com.selmetor.management.library.project;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

public class ProjectContentProvider extends BaseContentProvider {   
	
    // The authority is the symbolic name for the provider class
    public static final String AUTHORITY =
         "com.selmetor.management.providers.projects";

    // UriMatcher used to match against incoming requests
    static final UriMatcher uriMatcher; 
    static{
      // Code 1 matches the whole collection "projects". Code 2 matches "projects/#", a single row
      // with a numeric id. getType maps these same two codes.
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI(AUTHORITY, "projects", 1);
      uriMatcher.addURI(AUTHORITY, "projects/#", 2);
    }
    
    /**
     * "_id" is the row-id column name that Android cursor adapters expect.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "projects_name";
    public static final String KEY_DESCRIPTION = "projects_description";
    public static final String KEY_OWNER = "projects_owner";
    public static final String KEY_SERVERID = "projects_serverId";
    public static final String KEY_SCOPE = "projects_scope";
    public static final String KEY_STATUS = "projects_status";
    public static final String KEY_COVERFILE = "projects_coverFileId";
    public static final String KEY_DATECREATED = "projects_datecreated";
    public static final String KEY_DATESTART = "projects_datestart";
    public static final String KEY_DATEEND = "projects_dateend";       
    public static final String KEY_LASTUPDATE = "projects_lastUpdate";
    
    /**
     * Item and collection MIME types share the same subtype and differ only in the Android base
     * prefix.
     */
    private static final String TYPE_CURSOR_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + 
    		"/vnd.paad.project";
    private static final String TYPE_CURSOR_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + 
    		"/vnd.paad.project";
 
    private static final String STR_URI_PROJECTS = "content://" + AUTHORITY + "/projects";
    public static final Uri CONTENT_URI = Uri.parse(STR_URI_PROJECTS);

 
    public static final String DATABASE_TABLE = "projects";  
    
    /**
     * Dates are stored as long columns. Name and owner are declared not null, so an insert without
     * either is rejected by SQLite.
     */
    static final String TABLE_CREATE = 
    "create table projects (_id integer primary key autoincrement, "
    + "projects_name text not null, "
    + "projects_description text, "
    + "projects_owner text not null, "
    + "projects_serverId text, "
    + "projects_scope text, "
    + "projects_status text, "
    + "projects_coverFileId text, "
    + "projects_datecreated long, "
    + "projects_datestart long, "
    + "projects_lastUpdate long,"
    + "projects_dateend long"
    + ");"; 
    
	@Override
	public String getType(Uri uri) 
	{
	      switch (uriMatcher.match(uri)){
	      case 1:
	         return TYPE_CURSOR_DIR; 
	      case 2:
	         return TYPE_CURSOR_ITEM;
	      default: 
	         // Any URI outside the two patterns, such as a path with a non-numeric id, ends in
	         // IllegalArgumentException.
	         throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
	      }  
	}
	
	@Override
	public UriMatcher getUriMatcher()
	{
		return uriMatcher;
	}

	@Override
	public String getTableCreateStatement()
	{
		return TABLE_CREATE;
	}

	@Override
	public String getTableName()
	{
		return DATABASE_TABLE;
	}

	@Override
	public String getDefaultOrderKey()
	{
		// The base provider's default ordering uses the same last-update column as the loader's
		// sort order.
		return KEY_LASTUPDATE;
	} 
}
