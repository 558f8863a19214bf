/*
 * Model of a message from a sender to recipients, with subject, body, type, state, sync status,
 * extra data and an attachment path. It also derives a people-involved code by hashing the
 * lowercased, sorted set of the sender and recipients, so messages among the same people share one
 * code whatever the order or case of their ids. getPeopleInvolvedCode computes the code on first
 * use, and computeCode caches it.
 */
package com.selmetor.framework.cloud.msg;

import com.selmetor.framework.cloud.SelmetorSerializable;

import java.util.Date;
import java.util.TreeSet;

public class Message implements SelmetorSerializable{
	private static final long serialVersionUID = -2965329770187470583L;
	private String[] recipientIds = new String[] {};
	private String sender = "";
	private String subject = "";
	private String body = "";
	private String type = "";
	private String state = "";
	private String syncStatus = "";
	private String messageId = "";
	private String extraData = "";
	private String attachmentFilePath = "";
	/**
	 * Starts at the hash code of the empty string, which getPeopleInvolvedCode treats as the sign
	 * that no code has been computed or set yet.
	 */
	private int peopleInvolvedCode = "".hashCode();
	private Date dateSent;

	private long id = 0;
	
	public static final String MESSAGE_TYPE_INVITE = "INVITE";
	public static final String MESSAGE_TYPE_PLAINTEXT = "PLAIN/TEXT";
	public static final String MESSAGE_STATE_READ = "read";
	public static final String MESSAGE_STATE_UNREAD = "unread";
	
	public static final String CLOSED_INVITE = "closed_invite";
	
	/**
	 * Stamps dateSent with the creation time; setDateSent can overwrite it.
	 */
	public Message(){
		this.dateSent = new Date();
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}


	public Date getDateSent() {
		return dateSent;
	}

	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}

	public String[] getRecipientIds() {
		return recipientIds;
	}

	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
	
	/**
	 * Any stored value other than the marker, whether set directly or computed before, is returned
	 * as is; otherwise computeCode derives it.
	 */
	public int getPeopleInvolvedCode(){
		if(this.peopleInvolvedCode==(new String("")).hashCode()){
			//need to compute the code, since its not set
			return this.computeCode();
		}
		return peopleInvolvedCode;
	}
	public void setPeopleInvolvedCode(int peopleInvolvedCode) {
		this.peopleInvolvedCode = peopleInvolvedCode;
	}
	/**
	 * Example: sender "Bob" with recipients {"alice", "BOB"} gives the set {alice, bob}, which is
	 * joined as "alicebob"; its hash is stored and returned. Sender "Alice" with recipient "bob"
	 * gives the same code. With a non-empty sender, a null recipient entry throws
	 * NullPointerException at toLowerCase.
	 */
	public int computeCode(){
		//can't be a conversation (a message isn't a message without a sender and recipient)
		if((this.sender.length()==0)||(this.recipientIds.length==0)) return this.peopleInvolvedCode;
		else{
			//need to create a unique code for all the people involved in the messages
			//without a duplicate (unless the same set of people)
			TreeSet<String> sorted = new TreeSet<String>();
			//sort through the message participants
			sorted.add(this.sender.toLowerCase());
			
			for(String personId: this.recipientIds){
				sorted.add(personId.toLowerCase());
			}
			
			// Ten characters per person is only the starting capacity; the builder grows if the
			// ids are longer.
			StringBuilder sb = new StringBuilder(sorted.size()*10);
			
			for (String personId:sorted){
				sb.append(personId);
			}
			
			this.peopleInvolvedCode = sb.toString().hashCode();
			
			return peopleInvolvedCode;
		}
	}

	public String getAttachmentFilePath() {
		return attachmentFilePath;
	}

	public void setAttachmentFilePath(String attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}
}
