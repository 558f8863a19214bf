/*
 * Defines the purchases table and its content URIs for a provider whose generic behaviour comes
 * from BaseContentProvider. This class hands its base class the table name, the create statement,
 * the URI matcher and the default order column. Rows get an autoincrement _id, but the sync code
 * in this package finds a purchase by its server id column.
 */
package com.selmetor.management.billing;

import android.content.UriMatcher;
import android.net.Uri;

import com.selmetor.management.library.content.BaseContentProvider;

public final class PurchaseContentProvider extends BaseContentProvider
{

	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/vnd.paad.purchase";
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/vnd.paad.purchase";
	public static final String KEY_ID = "_id";
	public static final String KEY_DEV_PAYLOAD = "purchase_dev_payload";
	public static final String KEY_ITEM_TYPE = "purchase_itemType";
	public static final String KEY_ORDERID = "purchase_orderId";
	public static final String KEY_PACKAGENAME = "purchase_packageName";
	public static final String KEY_SKU = "purchase_sku";
	public static final String KEY_TIME = "purchase_time";
	public static final String KEY_STATE = "purchase_state";
	public static final String KEY_JSON = "purchase_json";
	public static final String KEY_TOKEN = "purchase_token";
	public static final String KEY_SIGNATURE = "purchase_signature";
	public static final String KEY_SELMETOR_USERID = "purchase_selmetor_usrid";
	public static final String KEY_SYNC_STATUS = "purchase_sync_status";
	public static final String KEY_DISTRIBUTOR = "purchase_distributor";
	public static final String KEY_SERVER_ID = "purchase_server_id";

	public static final String AUTHORITY = "com.selmetor.management.providers.purchase";
	public static final Uri CONTENT_URI = Uri
	    .parse("content://" + AUTHORITY + "/purchases");
	public static final String DATABASE_TABLE = "purchases";

	/**
	 * The distributor column is the only NOT NULL one, so an insert whose values lack
	 * KEY_DISTRIBUTOR fails. The time column holds the millisecond value that PurchaseCursorUtil
	 * writes from Date.getTime().
	 */
	static final String TABLE_CREATE = 
	    "create table "
	        + DATABASE_TABLE
	        + " ("
	        + KEY_ID
	        + " integer primary key autoincrement, "
	        + KEY_ITEM_TYPE
					+ " text, "
					+ KEY_ORDERID
					+ " text, "
					+ KEY_PACKAGENAME
					+ " text, "
					+ KEY_SKU
					+ " text, "
					+ KEY_TIME
					+ " long, "
					+ KEY_STATE
					+ " text, "
					+ KEY_DEV_PAYLOAD
					+ " text, "
					+ KEY_TOKEN
					+ " text, "
					+ KEY_JSON
					+ " text, "
					+ KEY_SIGNATURE
					+ " text, "
					+ KEY_SELMETOR_USERID
					+ " text, "
					+ KEY_SYNC_STATUS
					+ " text, "
					+ KEY_SERVER_ID
					+ " text, "
					+ KEY_DISTRIBUTOR + " text not null); ";
	
	
	/**
	 * Code 1 matches the bare "purchases" path and code 2 matches "purchases/<digits>", because
	 * "#" accepts only a number. Any other path gives NO_MATCH.
	 */
	static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE, 1);
		uriMatcher.addURI(AUTHORITY, DATABASE_TABLE + "/#", 2);
	}
	
	@Override
	public UriMatcher getUriMatcher(){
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
		return KEY_TIME;
	}

	@Override
	public String getType(Uri uri)
	{
	    switch (uriMatcher.match(uri))
	    {
	    case 1:
		    // All purchases
		    return TYPE_CURSOR_DIR;
	    case 2:
		    // A single purchase
		    return TYPE_CURSOR_ITEM;
	    default:
		    throw new IllegalArgumentException("Unsupported URI: " + uri.toString() );
	    }
	}
}
