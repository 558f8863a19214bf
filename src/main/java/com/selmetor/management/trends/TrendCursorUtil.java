/*
 * Converts between rows of the trends table and Trend objects, using the column names declared by
 * TrendContentProvider. getNext turns the current cursor row into a Trend, getContentValues turns
 * a Trend into column values for a write, and getDefaultContentUri points the base class at the
 * trends provider. One shared instance is created on the first getInstance call and handed out
 * after that.
 */
package com.selmetor.management.trends;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.cloud.Trend;
import com.selmetor.management.library.content.BaseCursorUtil;

/**
 * Trend Cursor Util
 */
public class TrendCursorUtil extends BaseCursorUtil<Trend> {

	private static TrendCursorUtil util;
	
	private TrendCursorUtil() {
		super();
	}
	
	public static TrendCursorUtil getInstance() {
		if(util == null)
			util = new TrendCursorUtil();
		
		return util;
	}
	
	/**
	 * Supplies a typed Trend array of the given length, which the generic base class cannot create
	 * itself because of type erasure.
	 */
	@Override
	public Trend[] getArrayOfCount(int count) {
		return new Trend[count];
	}

	/**
	 * Reads only the two columns named by dataPoints[0] and dataPoints[1] as longs and stores them
	 * as strings in data1 and data2, so dataPoints needs at least two entries.
	 */
	@Override
	public Trend getNext(Cursor cursor, String[] dataPoints){
	
		Trend trend = new Trend();
		
		trend.setData1(String.valueOf(getLong(cursor, dataPoints[0])));
		trend.setData2(String.valueOf(getLong(cursor, dataPoints[1])));
		
		return trend;
		
	}
	/**
	 * Fills id, timestamp, type, the four data values, server id and sync status; owner id and the
	 * year to minute columns are not read back.
	 */
	@Override
	public Trend getNext(Cursor cursor) {
	
		Trend trend = new Trend();
		
		trend.setId(getLong(cursor, TrendContentProvider.KEY_ID));
		trend.setTimeStamp(getDate(cursor, TrendContentProvider.KEY_TIMESTAMP));
		trend.setTrendType(getString(cursor, TrendContentProvider.KEY_TRENDTYPE));
		trend.setData1(getString(cursor, TrendContentProvider.KEY_DATA_VAL1));
		trend.setData2(getString(cursor, TrendContentProvider.KEY_DATA_VAL2));
		trend.setData3(getString(cursor, TrendContentProvider.KEY_DATA_VAL3));
		trend.setData4(getString(cursor, TrendContentProvider.KEY_DATA_VAL4));
		
		trend.setServerId(getString(cursor, TrendContentProvider.KEY_SERVERID));
		trend.setSyncStatus(getString(cursor, TrendContentProvider.KEY_SYNCSTATUS));
		
		return trend;
		
	}

	@Override
	public Trend extractFromBundle(Bundle bundle, Trend trend) {
		return null;
	}

	@Override
	public ContentValues getContentValues(Trend trend) {

		ContentValues contentVals = new ContentValues();

		contentVals.put(TrendContentProvider.KEY_SERVERID, trend.getServerId());
		contentVals.put(TrendContentProvider.KEY_OWNERID, trend.getOwnerId());
		// The timestamp and the year, month, hour, day and minute values are stored as
		// milliseconds through getTime(), so each must be non-null or a NullPointerException
		// follows.
		contentVals.put(TrendContentProvider.KEY_TIMESTAMP, trend.getTimeStamp().getTime());

		contentVals.put(TrendContentProvider.KEY_TRENDTYPE, trend.getTrendType());
		contentVals.put(TrendContentProvider.KEY_SYNCSTATUS, trend.getSyncStatus());

		contentVals.put(TrendContentProvider.KEY_YEAR, trend.getYear().getTime());
		contentVals.put(TrendContentProvider.KEY_MONTH, trend.getMonth().getTime());
		contentVals.put(TrendContentProvider.KEY_HOUR, trend.getHour().getTime());
		contentVals.put(TrendContentProvider.KEY_DAY, trend.getDay().getTime());
		contentVals.put(TrendContentProvider.KEY_MINUTE, trend.getMinute().getTime());
		
		contentVals.put(TrendContentProvider.KEY_DATA_VAL1, trend.getData1());
		contentVals.put(TrendContentProvider.KEY_DATA_VAL2, trend.getData2());
		contentVals.put(TrendContentProvider.KEY_DATA_VAL3, trend.getData3());
		contentVals.put(TrendContentProvider.KEY_DATA_VAL4, trend.getData4());

		return contentVals;
	}


	@Override
	public Uri getDefaultContentUri() {
		return TrendContentProvider.CONTENT_URI;
	}
}
