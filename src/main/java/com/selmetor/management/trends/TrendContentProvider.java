package com.selmetor.management.trends;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

/**
 * Trend Content Provider
 */
public class TrendContentProvider extends BaseContentProvider {

	
	/** Content Provider Elements **/
	
	public static final String AUTHORITY = "com.selmetor.management.providers.trends";
	/**
	 * Every URI built from CONTENT_URI carries this authority, so it has to match the authority
	 * the provider is registered under.
	 */
	private static final String STR_URI_TRENDS = "content://" + AUTHORITY + "/trends";
	
	/**
	 * this is the table name within the database
	 */
	public static final String DATABASE_TABLE = "trends";
	
	/**
	 * Uri to access this content 
	 */
	public static final Uri CONTENT_URI = Uri.parse(STR_URI_TRENDS);

	/** 
	 * The MIME type of {@link #CONTENT_URI} providing a directory of trends.
	 */
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.trend";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single trend.
	 */
	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.trend";

	/**
	 * The UriMatcher used by this content provider.
	 */
	static final UriMatcher uriMatcher;
    /**
     * Column name "_id" is what Android cursor adapters expect for the row id.
     */
    public static final String KEY_ID = "_id";
	static {
		//The main purpose of the UriMatcher class is to parse and evaluate URIs.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		//Add Uris to be filtered
		/** All Trends **/
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, 1);
		/** Single Trend **/
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", 2);
	}
	

	/**
	 * Match code 1 is the whole trends table and 2 is one row addressed by a numeric id; any other
	 * URI throws instead of returning null.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			type = TYPE_CURSOR_DIR;
			break;
		case 2:
			type = TYPE_CURSOR_ITEM;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
		}

		return type;
	}

	
	/**
	 * Hands the shared static matcher to the base provider, so codes 1 and 2 here must agree with
	 * the codes it switches on.
	 */
	@Override
	public UriMatcher getUriMatcher() {
		return uriMatcher;
	}


	/** Retrieve Create Statement **/
	
	public static final String KEY_OWNERID = "trend_ownerid";
	public static final String KEY_SERVERID = "trend_serverid";
	public static final String KEY_TIMESTAMP = "trend_timestamp";
	public static final String KEY_YEAR = "trend_year";
	public static final String KEY_MONTH = "trend_month";
	public static final String KEY_DAY = "trend_day";
	public static final String KEY_HOUR = "trend_hour";
	public static final String KEY_MINUTE = "trend_minute";
	public static final String KEY_DATA_VAL1 = "trend_data1";
	public static final String KEY_DATA_VAL2 = "trend_data2";
	public static final String KEY_DATA_VAL3 = "trend_data3";
	public static final String KEY_DATA_VAL4 = "trend_data4";
	public static final String KEY_TRENDTYPE = "trend_type";
	public static final String KEY_SYNCSTATUS = "trend_syncstatus";


	/**
	 * The timestamp and the year, month, day, hour and minute columns hold millisecond values from
	 * Date.getTime(). Owner and server ids are not null, so an insert without them fails.
	 */
	static final String TABLE_CREATE =
			"create table " + DATABASE_TABLE
               +" (" + KEY_ID + " integer primary key autoincrement, "
               + KEY_OWNERID + " text not null"
               + ", " + KEY_SERVERID + " text not null"
               + ", " + KEY_TIMESTAMP + " long"
               + ", " + KEY_YEAR + " long"
               + ", " + KEY_MONTH + " long"
               + ", " + KEY_DAY + " long"
               + ", " + KEY_HOUR + " long"
               + ", " + KEY_MINUTE + " long"
               + ", " + KEY_DATA_VAL1 + " text"
               + ", " + KEY_DATA_VAL2 + " text"
               + ", " + KEY_DATA_VAL3 + " text"
               + ", " + KEY_DATA_VAL4 + " text"
               + ", " + KEY_TRENDTYPE + " text"
               + ", " + KEY_SYNCSTATUS + " text"
               + "); ";
	

	/**
	 * This method is used in the parent class 
	 */
	@Override
	public String getTableCreateStatement() {
		return TABLE_CREATE;
	}

	/**
	 * Rows come back ordered by timestamp unless the caller asks for another order.
	 */
	@Override
	public String getDefaultOrderKey() {
		return KEY_TIMESTAMP;
	}
	
	@Override
	public String getTableName() {
		return DATABASE_TABLE;
	}
}
