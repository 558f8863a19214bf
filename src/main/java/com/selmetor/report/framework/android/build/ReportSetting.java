package com.selmetor.report.framework.android.build;

/**
 * One row of the reportsetting table: a named value (interval or range) stored for a report,
 * settingId being the report's context id.
 */
public class ReportSetting {
	/**
	 * Stays 0 unless set.
	 */
	private int id = 0;
	private String name;
	private String settingId;
	/**
	 * Kept as text whatever it holds; an interval or a range must be parsed by its reader.
	 */
	private String value;
	private String ownerId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSettingId() {
		return settingId;
	}

	public void setSettingId(String settingId) {
		this.settingId = settingId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
}
