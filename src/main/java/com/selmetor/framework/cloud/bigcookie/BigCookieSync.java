/*
 * Gathers the results of one sync pass in a single object: local records that are new, dirty,
 * deleted or updatable, records updated remotely, and lists of SyncResource entries for remote
 * deletions, updates and duplicates. Every field starts as an empty collection. Each setter stores
 * the caller's collection and each getter returns the stored one itself, not a copy, so callers
 * can fill the maps and lists in place and every holder of this object sees the same contents.
 */
package com.selmetor.framework.cloud.bigcookie;

import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.SyncResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The BigCookieSync class encapsulates all the different angles of synchronization between
 * the cloud and the local source database.
 */
public class BigCookieSync
{
	/**
	 * Each key maps to an array of records, and arrays are fixed in size, so adding records under
	 * a key means replacing that key's whole array.
	 */
	private HashMap<String, SelmetorSerializable[]> localNew = new HashMap<String, SelmetorSerializable[]>();
	private HashMap<String, SelmetorSerializable[]> localDirty = new HashMap<String, SelmetorSerializable[]>();
	private HashMap<String, SelmetorSerializable[]> localDeleted = new HashMap<String, SelmetorSerializable[]>();
	
	/**
	 * Unlike the local maps, remote updates are kept as a list per key, so entries can be appended
	 * one at a time.
	 */
	private HashMap<String, List<SelmetorSerializable>> remoteUpdated = new HashMap<String, List<SelmetorSerializable>>();
	
	/**
	 * These lists start empty, so a getter returns an empty list rather than null until a setter
	 * replaces it.
	 */
	private List<SyncResource> remoteDeletedSyncRecords = new ArrayList<SyncResource>();
	private List<SyncResource> remoteUpdatedSyncRecords = new ArrayList<SyncResource>();
	private List<SyncResource> remoteDuplctdSyncRecords = new ArrayList<SyncResource>();
	
	private HashMap<String, SelmetorSerializable[]> localUpdatables = new HashMap<String, SelmetorSerializable[]>();
	
	
	public HashMap<String, SelmetorSerializable[]> getLocalDirty() {
		return localDirty;
	}
	public void setLocalDirty(HashMap<String, SelmetorSerializable[]> localDirty) {
		this.localDirty = localDirty;
	}
	public HashMap<String, SelmetorSerializable[]> getLocalDeleted() {
		return localDeleted;
	}
	public void setLocalDeleted(HashMap<String, SelmetorSerializable[]> localDeleted) {
		this.localDeleted = localDeleted;
	}
	public HashMap<String, List<SelmetorSerializable>> getRemoteUpdated() {
		return remoteUpdated;
	}
	public void setRemoteUpdated(HashMap<String, List<SelmetorSerializable>> remoteUpdated) {
		this.remoteUpdated = remoteUpdated;
	}


	public HashMap<String, SelmetorSerializable[]> getLocalNew() {
		return localNew;
	}
	public void setLocalNew(HashMap<String, SelmetorSerializable[]> localNew) {
		this.localNew = localNew;
	}
	public List<SyncResource> getRemoteDeletedSyncRecords() {
		return remoteDeletedSyncRecords;
	}
	public void setRemoteDeletedSyncRecords(
			List<SyncResource> remoteDeleted) {
		this.remoteDeletedSyncRecords = remoteDeleted;
	}
	public List<SyncResource> getRemoteUpdatedSyncRecords() {
		return remoteUpdatedSyncRecords;
	}
	public void setRemoteUpdatedSyncRecords(
			List<SyncResource> remoteUpdatedSyncRecords) {
		this.remoteUpdatedSyncRecords = remoteUpdatedSyncRecords;
	}
	public HashMap<String, SelmetorSerializable[]> getLocalUpdatables() {
		return localUpdatables;
	}
	public void setLocalUpdatables(HashMap<String, SelmetorSerializable[]> localUpdatables) {
		this.localUpdatables = localUpdatables;
	}
	public List<SyncResource> getRemoteDuplctdSyncRecords() {
		return remoteDuplctdSyncRecords;
	}
	public void setRemoteDuplctdSyncRecords(
			List<SyncResource> remoteDuplicated) {
		this.remoteDuplctdSyncRecords = remoteDuplicated;
	}	
}
