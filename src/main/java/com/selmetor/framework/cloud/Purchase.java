/*
 * Holds one purchase as a plain bean. Each getter and setter reads or stores its field as is, so
 * nothing here validates, converts or keeps fields consistent with one another. The fields the
 * store reports and the local ones (serverId, selmetorUserID, syncStatus) sit side by side and are
 * filled independently.
 */
package com.selmetor.framework.cloud;

import java.util.Date;

/**
 * One in-app purchase as the store reports it (orderId, sku, token, signature and the original
 * JSON), plus the user and server id under which it is stored and synced.
 */
public class Purchase implements SelmetorSerializable {
	/**
	 * Java serialization compares this number with the stored one, so changing it makes earlier
	 * serialized purchases fail to load.
	 */
	private static final long serialVersionUID = 3307746373305120857L;

	private String serverId;
	private String orderId;
	private String packageName;
	private String sku;
	private String itemType;
	private Date purchaseTime;
	/**
	 * A primitive int, so a purchase whose state was never set reads as 0 rather than null.
	 */
	private int purchaseState;
	private String developerPayload;
	private String token;
	/**
	 * PaymentSecure.verifyPurchase checks the signature against these exact characters, so the
	 * JSON must be kept as received, not rebuilt from the other fields.
	 */
	private String originalJson;
	private String signature;
	private String distributor;
	private String selmetorUserID;
	private String syncStatus;

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public Date getPurchaseTime() {
		return purchaseTime;
	}

	/**
	 * The Date is stored by reference, not copied, so changing the passed object afterwards also
	 * changes this purchase.
	 */
	public void setPurchaseTime(Date purchaseTime) {
		this.purchaseTime = purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public void setOriginalJson(String originalJson) {
		this.originalJson = originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getDistributor() {
		return distributor;
	}

	public void setDistributor(String distributor) {
		this.distributor = distributor;
	}

	public String getSelmetorUserID() {
		return selmetorUserID;
	}

	public void setSelmetorUserID(String selmetorUserID) {
		this.selmetorUserID = selmetorUserID;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}
}
