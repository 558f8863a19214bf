/*
 * Registry of BigSyncResource objects keyed by installation id, which also keeps the install id it
 * was created for.
 */
package com.selmetor.framework.cloud.bigcookie;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public class BigSyncMap
{
	private final String originalInstallId;
	private final HashMap<String, BigSyncResource> map;

	public BigSyncMap(String installId)
	{
		this.originalInstallId = installId;
		map = new HashMap<String, BigSyncResource>();
	}
	
	/**
	 * Get-or-create: an unknown installation id gets a new resource with a random UUID as its big
	 * sync id. That resource is stored, so later calls with the same id return the same object.
	 */
	public BigSyncResource getBigSyncResource(String installationId)
	{
		BigSyncResource bigSyncResource = map.get(installationId);
		if (bigSyncResource == null) {
			bigSyncResource = new BigSyncResource(installationId);
			bigSyncResource.setBigSyncId(UUID.randomUUID().toString());
			
			map.put(installationId, bigSyncResource);
		}
		
		return bigSyncResource;
	}

	public String getInstallId()
	{
		return originalInstallId;
	}

	/**
	 * Returns the map's live key view, not a copy.
	 */
	public Set<String> getInstallations()
	{
		return map.keySet();
	}

	public Collection<BigSyncResource> getBigSyncResources()
	{
		return map.values();
	}				
}
