/*
 * A serializable time-series sample with an owner, a server id, a type name, a sync status and
 * four free-form string data slots, stamped with a time. Setting the time stamp also derives five
 * truncated copies, to the year, month, day, hour and minute. These copies are transient and so
 * are left out of Java serialization.
 */
package com.selmetor.framework.cloud;

import java.util.Calendar;
import java.util.Date;

public class Trend implements SelmetorSerializable {
	/**
	 * A fixed serialVersionUID keeps Java-serialized instances readable after compatible class
	 * changes.
	 */
	private static final long serialVersionUID = -4355142361840710460L;

	private long id = -1L;
	private String ownerId = "";
	private String serverId = "";
	private String trendType = "";
	private Date timeStamp;
	private String syncStatus = "";

	transient private Date year;
	transient private Date month;
	transient private Date day;
	transient private Date hour;
	transient private Date minute;

	private String data1 = "";
	private String data2 = "";
	private String data3 = "";
	private String data4 = "";

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getOwnerId() {
		return this.ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getServerId() {
		return this.serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getTrendType() {
		return this.trendType;
	}

	public void setTrendType(String trendType) {
		this.trendType = trendType;
	}

	public Date getTimeStamp() {
		return this.timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;

		// Uses the default time zone, so truncation boundaries follow local time. A null timeStamp
		// fails here.
		Calendar origDate = Calendar.getInstance();
		origDate.setTime(timeStamp);

		Calendar changingDate = Calendar.getInstance();

		// if any field is not set, it results in random unintentional merging of two dates
		changingDate.clear();

		// Fields are set cumulatively, so each snapshot is more precise than the last. For a stamp
		// on the 15th at 10:42:17, day is the 15th at 00:00, hour is 10:00 and minute is 10:42:00,
		// all with zero seconds and milliseconds. Year is the first of January at midnight.
		changingDate.set(Calendar.YEAR, origDate.get(Calendar.YEAR));
		this.year = (Date)changingDate.getTime().clone();

		changingDate.set(Calendar.MONTH, origDate.get(Calendar.MONTH));
		this.month = (Date)changingDate.getTime().clone();

		changingDate.set(Calendar.DAY_OF_MONTH, origDate.get(Calendar.DAY_OF_MONTH));
		this.day = (Date)changingDate.getTime().clone();

		changingDate.set(Calendar.HOUR_OF_DAY, origDate.get(Calendar.HOUR_OF_DAY));
		this.hour = (Date)changingDate.getTime().clone();

		changingDate.set(Calendar.MINUTE, origDate.get(Calendar.MINUTE));
		this.minute = (Date)changingDate.getTime().clone();

	}

	public Date getYear() {
		return this.year;
	}

	public Date getMonth() {
		return this.month;
	}

	public Date getHour() {
		return this.hour;
	}

	public Date getMinute() {
		return this.minute;
	}

	public String getData1() {
		return this.data1;
	}

	public void setData1(String data1) {
		this.data1 = data1;
	}

	public String getData2() {
		return this.data2;
	}

	public void setData2(String data2) {
		this.data2 = data2;
	}

	public String getData3() {
		return this.data3;
	}

	public void setData3(String data3) {
		this.data3 = data3;
	}

	public String getData4() {
		return this.data4;
	}

	public void setData4(String data4) {
		this.data4 = data4;
	}

	public String getSyncStatus() {
		return this.syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public Date getDay() {
		return this.day;
	}

	/**
	 * Replaces only day; timeStamp and the other derived fields stay as setTimeStamp left them.
	 */
	public void setDay(Date day) {
		this.day = day;
	}

}
