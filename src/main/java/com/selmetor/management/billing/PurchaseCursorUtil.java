/*
 * Converts between Purchase objects and purchase table rows. getNext reads one cursor row into a
 * new Purchase, and getContentValues turns a Purchase back into column values for insert or
 * update. getArrayOfCount and getDefaultContentUri let the generic base class build typed arrays
 * and target the purchase provider. Callers share one lazily created instance through getInstance,
 * and the Bundle path always throws.
 */
package com.selmetor.management.billing;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.cloud.Purchase;
import com.selmetor.management.library.content.BaseCursorUtil;

public final class PurchaseCursorUtil extends BaseCursorUtil<Purchase>
{
	private static PurchaseCursorUtil util;

	private PurchaseCursorUtil()
	{

	}

	public static PurchaseCursorUtil getInstance()
	{
		if (util == null)
		{
			util = new PurchaseCursorUtil();
		}
		return util;
	}

	@Override
	public Purchase[] getArrayOfCount(int amouont)
	{
		return new Purchase[amouont];
	}

	@Override
	public Purchase getNext(Cursor cursor)
	{
		// Each field is looked up through its column name constant, so the table's column order
		// does not matter here. The _id column is never read, so the object carries no local row
		// id. The state is read as an integer and the time through getDate, while the other
		// columns are read as strings.
		Purchase item = new Purchase();
		item.setDeveloperPayload(getString(cursor,
		    PurchaseContentProvider.KEY_DEV_PAYLOAD));
		item.setItemType(getString(cursor, PurchaseContentProvider.KEY_ITEM_TYPE));
		item.setOrderId(getString(cursor, PurchaseContentProvider.KEY_ORDERID));
		item.setOriginalJson(getString(cursor, PurchaseContentProvider.KEY_JSON));
		item.setPackageName(getString(cursor, PurchaseContentProvider.KEY_PACKAGENAME));
		item.setPurchaseState(getInteger(cursor, PurchaseContentProvider.KEY_STATE));
		item.setPurchaseTime(getDate(cursor, PurchaseContentProvider.KEY_TIME));
		item.setSignature(getString(cursor, PurchaseContentProvider.KEY_SIGNATURE));
		item.setSku(getString(cursor, PurchaseContentProvider.KEY_SKU));
		item.setToken(getString(cursor, PurchaseContentProvider.KEY_TOKEN));
		item.setDistributor(getString(cursor, PurchaseContentProvider.KEY_DISTRIBUTOR));
		item.setSelmetorUserID(getString(cursor,
		    PurchaseContentProvider.KEY_SELMETOR_USERID));
		item.setSyncStatus(getString(cursor, PurchaseContentProvider.KEY_SYNC_STATUS));
		item.setServerId(getString(cursor, PurchaseContentProvider.KEY_SERVER_ID));
		return item;
	}

	@Override
	public Purchase extractFromBundle(Bundle bundle, Purchase item)
	{
		// Any caller that goes through the Bundle path gets an UnsupportedOperationException.
		throw new UnsupportedOperationException();

	}

	@Override
	public ContentValues getContentValues(Purchase item)
	{
		// _id is never put, so an insert lets SQLite assign it and an update leaves it unchanged.
		ContentValues values = new ContentValues();
		values.put(PurchaseContentProvider.KEY_DEV_PAYLOAD, item.getDeveloperPayload());
		values.put(PurchaseContentProvider.KEY_DISTRIBUTOR, item.getDistributor());
		values.put(PurchaseContentProvider.KEY_SELMETOR_USERID,
		    item.getSelmetorUserID());
		values.put(PurchaseContentProvider.KEY_ITEM_TYPE, item.getItemType());
		values.put(PurchaseContentProvider.KEY_JSON, item.getOriginalJson());
		values.put(PurchaseContentProvider.KEY_ORDERID, item.getOrderId());
		values.put(PurchaseContentProvider.KEY_PACKAGENAME, item.getPackageName());
		values.put(PurchaseContentProvider.KEY_SIGNATURE, item.getSignature());
		values.put(PurchaseContentProvider.KEY_SKU, item.getSku());
		values.put(PurchaseContentProvider.KEY_STATE, item.getPurchaseState());
		values.put(PurchaseContentProvider.KEY_SYNC_STATUS, item.getSyncStatus());
		values.put(PurchaseContentProvider.KEY_TOKEN, item.getToken());
		// The time is stored as epoch milliseconds. A Purchase with no purchase time throws
		// NullPointerException at this point.
		values.put(PurchaseContentProvider.KEY_TIME, item.getPurchaseTime().getTime());
		values.put(PurchaseContentProvider.KEY_SERVER_ID, item.getServerId());
		return values;
	}

	@Override
	public Uri getDefaultContentUri()
	{
		return PurchaseContentProvider.CONTENT_URI;
	}

}
