package com.selmetor.report.framework.android.build;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

/**
 * This class is the content provider for the {@link ReportSetting} object
 * 
 */
public class ReportSettingContentProvider extends BaseContentProvider
{
	
	/**
	 * Must match the authority under which this provider is declared.
	 */
	public static final String AUTHORITY = "com.selmetor.reports.providers.reportsetting";	//the authority of this content provider
	public static final String DATABASE_TABLE = "reportsetting"; //The table associated with this provider
	
	private static final String STR_URI_REPORTSETTING = "content://" + AUTHORITY + "/" + DATABASE_TABLE; //the content provider URI for the report setting group
	public static final Uri CONTENT_URI = Uri.parse(STR_URI_REPORTSETTING); //url for when viewing all data in this group
	public static final String KEY_ID = "_id"; //the unique key for this entity
	
	public static final String KEY_OWNER = "reportsetting_owner";	//the key used in the database for the owner
	public static final String KEY_VALUE = "reportsetting_value";	//the key used in the database for the value
	public static final String KEY_NAME = "reportsetting_name"; //the key used in the database for the name
	/**
	 * Holds the scoped setting key such as "projectId.interval", which the builders use for
	 * lookup.
	 */
	public static final String KEY_CONTEXTID = "reportsetting_cont_id"; //the key for the context for the setting
	
	private static final String TYPE_CURSOR_DIR ="vnd.android.cursor.dir/vnd.paad.reportsetting" ;
	private static final String TYPE_CURSOR_ITEM ="vnd.android.cursor.item/vnd.paad.reportsetting" ;
	
	
	/**
	 * The table creation string
	 */
	static final String TABLE_CREATE =
		"create table " + DATABASE_TABLE + " (" + 
				KEY_ID + " integer primary key autoincrement, " + 
				KEY_NAME + " text not null, " +
				KEY_CONTEXTID + " text, " + 
				KEY_VALUE + " text, " + 
				KEY_OWNER + " text);";
				
	
	/*
	 * The matcher to determine if it is a single or multiple rows
	 */
	static final UriMatcher uriMatcher;
	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 1 is the whole table and code 2 is a single row by numeric id; getType relies on
		// these two codes.
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, 1); //all rows
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", 2); //a single row
	}
	
	@Override
	public String getType(Uri uri)
	{
		String type = "";
		switch (uriMatcher.match(uri)) {
			case 1: {
				type = TYPE_CURSOR_DIR;
				break;
			}
			case 2: {
				type = TYPE_CURSOR_ITEM;
				break;
			}
			default:{
				// Any other URI is rejected here rather than given an empty type.
				throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
			}
		}
		return type;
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
	public String getDefaultOrderKey() {
		return KEY_ID;
	}

}
