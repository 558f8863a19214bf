/*
 * Converts between ReportSetting objects and rows of the report-setting table. getNext reads the
 * five columns of one row using the provider's column names. getContentValues writes four of them,
 * leaving out the id so the table's autoincrement key assigns it. One instance is created lazily
 * through getInstance, since the constructor is private.
 */
package com.selmetor.report.framework.android.build;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.management.library.content.BaseCursorUtil;

/**
 * Settings cursor util
 *
 */
public class SettingsCursorUtil extends BaseCursorUtil<ReportSetting>  {
	
	private static SettingsCursorUtil util;
	private SettingsCursorUtil()
	{
		
	}
	
	/**
	 * Returns a singleton instance of this class
	 * @return A singleton instance of this class
	 */
	public static SettingsCursorUtil getInstance()
	{
		// The instance is created on first use and reused on every later call.
		if (util == null)
			util = new SettingsCursorUtil();
		return util;
	}

	@Override
	public ReportSetting[] getArrayOfCount(int count)
	{
		ReportSetting[] arr = new ReportSetting[count];
		return arr;
	}

	@Override
	public ReportSetting getNext(Cursor cursor)
	{
		ReportSetting e = new ReportSetting();
		e.setId(getInteger(cursor, ReportSettingContentProvider.KEY_ID));
		e.setName(getString(cursor, ReportSettingContentProvider.KEY_NAME));
		// The setting id is read from the context-id column, which is the column
		// ProjectTrendDataBuilder filters on.
		e.setSettingId(getString(cursor, ReportSettingContentProvider.KEY_CONTEXTID));
		e.setValue(getString(cursor, ReportSettingContentProvider.KEY_VALUE));
		e.setOwnerId(getString(cursor, ReportSettingContentProvider.KEY_OWNER));
		return e;
	}

	@Override
	public ReportSetting extractFromBundle(Bundle bundle, ReportSetting item)
	{
		return null;
	}

	@Override
	public ContentValues getContentValues(ReportSetting item)
	{
		ContentValues values = new ContentValues();
		values.put(ReportSettingContentProvider.KEY_NAME, item.getName());
		values.put(ReportSettingContentProvider.KEY_OWNER, item.getOwnerId());
		values.put(ReportSettingContentProvider.KEY_VALUE, item.getValue());
		// Writing the setting id to the context-id column keeps it findable by the same
		// "<id>.<name>" key lookup.
		values.put(ReportSettingContentProvider.KEY_CONTEXTID, item.getSettingId()); 
		return values;
	}

	@Override
	public Uri getDefaultContentUri()
	{
		// Gives the base class the provider's table URI as the default target for its queries.
		return ReportSettingContentProvider.CONTENT_URI;
	}
	
}
