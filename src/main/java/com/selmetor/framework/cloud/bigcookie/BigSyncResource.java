/*
 * Holds the SyncResource entries of one installation, indexed by sync id, together with a big sync
 * id and a transient touched flag. Adding an entry whose sync id is already present replaces the
 * earlier entry, so the index holds one entry per sync id.
 */
package com.selmetor.framework.cloud.bigcookie;

import com.selmetor.framework.cloud.SyncResource;

import java.util.HashMap;
import java.util.List;

public class BigSyncResource
{
	/**
	 * Empty until setBigSyncId is called; BigSyncMap sets a random UUID when it creates the
	 * object.
	 */
	private String bigSyncId = "";
		
	// Internal variables
	private transient boolean touched = false;

	// Contains all SyncResource objects, keyed by sync id.
	private HashMap<String, SyncResource> resources = new HashMap<String, SyncResource>();
	
	// Installation this record belongs to.
	private final String installId;

	public BigSyncResource(String installId)
	{
		this.installId = installId;
    }
    
    /**
     * A null array is ignored. A null element inside it throws when its sync id is read.
     */
    public void addSyncResources(SyncResource[] syncArray)
    {
    	if (syncArray != null) {
    		for ( SyncResource res : syncArray) {
    			resources.put(res.getSyncId(), res);
    		}
    	}
    }
    public void addSyncResources(List<SyncResource> syncArray)
    {
    	if (syncArray != null) {
    		for ( SyncResource res : syncArray) {
    			resources.put(res.getSyncId(), res);
    		}
    	}
    }
    
    public void addSyncResource(SyncResource resource) 
    {
    	resources.put(resource.getSyncId(), resource);
    }
    
    public SyncResource getSyncResource(String syncId)
    {
    	return resources.get(syncId);
    }
    
	public String getInstallId() {
		return installId;
	}

	public String getBigSyncId() {
		return bigSyncId;
	}

	public void setBigSyncId(String bigSyncId) {
		this.bigSyncId = bigSyncId;
	}
	
	public SyncResource[] getSyncResources() 
	{
		int size = resources.size();
		
		// Builds a new array sized to the current entry count, in the HashMap's unspecified order.
		// Changing the array does not change the index.
		return resources.values().toArray(new SyncResource[size]);		
	}

	public SyncResource removeSyncResource(String syncId) 
	{
		return resources.remove(syncId);
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public int size() {
		return resources.size();
	}
}
