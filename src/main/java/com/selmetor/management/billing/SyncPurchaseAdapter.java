/*
 * Plugs purchases into a generic threaded sync adapter by overriding its hooks. Local rows are
 * selected by their sync status text ('new', 'update' or 'delete'). Server results are written
 * back with an insert-or-update step, and status changes rewrite the whole row. Every lookup of a
 * single purchase matches on the server id column, not the local _id.
 */
package com.selmetor.management.billing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selmetor.framework.cloud.Purchase;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.content.BaseCursorUtil;

public class SyncPurchaseAdapter extends
    NewResourceThreadedSyncAdapter<Purchase>
{


	/**
	 * These are literal SQL conditions on the sync status column, for example
	 * "purchase_sync_status='update'".
	 */
	private static final String WHERE_STATUS_UPDATE=
			PurchaseContentProvider.KEY_SYNC_STATUS
	        + "='update'";
	private static final String WHERE_STATUS_NEW= PurchaseContentProvider.KEY_SYNC_STATUS
	        + "='new'";
	
	
	public SyncPurchaseAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public Class<Purchase[]> getResponseType()
	{
		return Purchase[].class;
	}

	@Override
	public void claimResources(Purchase[] purchases, final String usrId)
	{
		ContentResolver contentResolver = getContext()
		    .getContentResolver();
		PurchaseCursorUtil cursorUtil = PurchaseCursorUtil.getInstance();
		// Only purchases whose user id is exactly "you" are reassigned to usrId and written back.
		// All other purchases are left untouched, and a null user id throws NullPointerException.
		for (Purchase purchase : purchases)
		{
			if (purchase.getSelmetorUserID().equals("you"))
			{
				purchase.setSelmetorUserID(usrId);
				// The match is on server id, so changing the user id just before does not affect
				// which row is updated.
				String where = BaseCursorUtil.getWhereEqualToString(
								PurchaseContentProvider.KEY_SERVER_ID, 
								purchase.getServerId());
				cursorUtil.updateItem(contentResolver, purchase, where);
			}
		}
	}

	@Override
	public Purchase[] getLocalDirtyResources()
	{
		return getLocalPurchases(WHERE_STATUS_UPDATE);
	}

	@Override
	public Purchase[] getLocalNewResources()
	{
		return getLocalPurchases(WHERE_STATUS_NEW);
		
	}
	
	/**
	 * A null projection returns every column, which getNext reads. The cursor is closed only after
	 * extraction, because by then the array holds its own copies of the values.
	 */
	private Purchase[] getLocalPurchases(String where){
		ContentResolver contentResolver = getContext()
		    .getContentResolver();
		Cursor items = contentResolver.query(PurchaseContentProvider.CONTENT_URI,
		    null, where, null, null);
		Purchase[] purchases = PurchaseCursorUtil.getInstance().extractArrayFromCursor(items);
		if (items != null){
			items.close();
		}
		return purchases;
	}

	@Override
	public void updateOrInsertResource(Purchase resource,
	    ContentResolver contentResolver)
	{
		ContentValues values = PurchaseCursorUtil.getInstance().getContentValues(resource);
		String where = BaseCursorUtil.getWhereEqualToString(
						PurchaseContentProvider.KEY_SERVER_ID, 
						resource.getServerId());
		// When no row has this server id, the purchase is inserted; when one or more do, all of
		// them are overwritten with the same values. For example, a first call for server id "42"
		// inserts a row and a second call updates it.
		Cursor items = contentResolver.query(PurchaseContentProvider.CONTENT_URI, null, where, null, null);
		if (items.getCount() < 1)
		{
			contentResolver.insert(PurchaseContentProvider.CONTENT_URI, values);
		}
		else
		{
			contentResolver.update(PurchaseContentProvider.CONTENT_URI, values,
			    where, null);
		}
		if ( items != null ){
			items.close();
		}
	}

	@Override
	public void updateResourceStatusInDb(Purchase purchase,
	    String newStatus, ContentResolver contentResolver)
	{
		// The status is also set on the passed object, and the update writes every column from
		// that object, not just the status.
		purchase.setSyncStatus(newStatus);
		
		ContentValues values = PurchaseCursorUtil.getInstance().getContentValues(purchase);
		String where = BaseCursorUtil.getWhereEqualToString(
						PurchaseContentProvider.KEY_SERVER_ID, 
						purchase.getServerId());
		contentResolver.update(PurchaseContentProvider.CONTENT_URI, values,
		    where, null);
	}

	@Override
	public String getResourceId(Purchase resource)
	{
		return resource.getServerId();
	}
	@Override
	public void removeResource(String id, ContentResolver contentResolver)
	{
		//not implemented
	}
	@Override
	public String getResourcesUrl()
	{
		return "";
	}

	@Override
	public String[] getDeletedResourcesId()
	{
		Purchase[] deleted = getDeletedResources();
		return getArrayOfIDs(deleted);
	}

	@Override
	public Purchase[] getDeletedResources()
	{
		// Deleted purchases are rows whose sync status equals "delete", read through the base
		// class's marked-for-deletion query.
		String where = BaseCursorUtil.getWhereEqualToString(
						PurchaseContentProvider.KEY_SYNC_STATUS, 
						"delete");
		Cursor items = getCursorResourceMarkedForDeletion(PurchaseContentProvider.CONTENT_URI, where);
		Purchase[] deleted = PurchaseCursorUtil.getInstance()
		    .extractArrayFromCursor(items);
		if (items != null){
			items.close();
		}
		return deleted;
	}

	@Override
	public String getRemoteSyncResourcesUrl(String timeStamp)
	{
		return "";
	}
}
