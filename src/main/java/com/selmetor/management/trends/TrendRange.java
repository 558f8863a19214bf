/*
 * Lists the time spans a trend chart can cover, each with a setting name and its length in
 * milliseconds, and converts between spans, chart view ids and stored names. getLongTimeAgo turns
 * a span into the start of a window that ends at a given time.
 */
package com.selmetor.management.trends;

import com.selmetor.report.framework.android.R;

public enum TrendRange{

	YEAR(TrendContentProvider.KEY_YEAR, 31556900000L),
	/**
	 * HALF_YEAR is six MONTH lengths, 6 × 2,630,000,000 = 15,780,000,000 ms, and WEEK is 7 ×
	 * 86,400,000.
	 */
	HALF_YEAR("half_year", 15780000000L),
	MONTH(TrendContentProvider.KEY_MONTH, 2630000000L),
	WEEK("week", 604800000L),
	DAY(TrendContentProvider.KEY_DAY, 86400000L),
	HOUR(TrendContentProvider.KEY_HOUR, 3600000L);

	public final String name;
	public final long value;  

	TrendRange(String name, long value){
		this.name = name;
		this.value = value; 
	}


	/**
	 * HOUR has no branch of its own, so its name falls through to DAY along with unknown strings;
	 * a null selector throws.
	 */
	public static TrendRange getRange(String selector)
	{

		final TrendRange rangeValue;

		if(selector.equals(TrendRange.YEAR.name)) {
			rangeValue = TrendRange.YEAR;
		} else if(selector.equals(TrendRange.HALF_YEAR.name))
			rangeValue = TrendRange.HALF_YEAR;
		else if(selector.equals(TrendRange.MONTH.name))
			rangeValue = TrendRange.MONTH;
		else if(selector.equals(TrendRange.WEEK.name))
			rangeValue = TrendRange.WEEK;
		else
			rangeValue = TrendRange.DAY;

		return rangeValue;

	}

	/**
	 * View ids win over ordinals; otherwise 0 to 5 select YEAR to HOUR in declaration order, and
	 * anything outside that range gives DAY.
	 */
	public static TrendRange getRange(int rangeSelector)
	{  
		int intRanges = TrendRange.values().length;

		TrendRange rangeValue;

		if(rangeSelector == R.id.infochart_range_year)
			rangeValue = TrendRange.YEAR;
		else if(rangeSelector == R.id.infochart_range_6m)
			rangeValue = TrendRange.HALF_YEAR;		
		else if(rangeSelector == R.id.infochart_range_1m)
			rangeValue = TrendRange.MONTH;
		else if(rangeSelector == R.id.infochart_range_1w)			
			rangeValue = TrendRange.WEEK;
		else if (rangeSelector == R.id.infochart_range_1d)
			rangeValue = TrendRange.DAY;
		else if(rangeSelector < 0 || intRanges <= rangeSelector)			
			rangeValue = TrendRange.DAY;//out-of-range selectors fall back to one day
		else 		
			rangeValue = TrendRange.values()[rangeSelector];

		return rangeValue;

	}



	public static int getRangeViewId(String rangeValue)
	{
		final int rangeValueId;

		if(rangeValue.equals(TrendRange.YEAR.name))
			rangeValueId = R.id.infochart_range_year;
		else if(rangeValue.equals(TrendRange.HALF_YEAR.name))
			rangeValueId = R.id.infochart_range_6m;
		else if(rangeValue.equals(TrendRange.MONTH.name))
			rangeValueId = R.id.infochart_range_1m;
		else if(rangeValue.equals(TrendRange.WEEK.name))
			rangeValueId = R.id.infochart_range_1w;
		else
			rangeValueId = R.id.infochart_range_1d;

		return rangeValueId;

	}

	/**
	 * Subtracts the span from nowLong; with WEEK and a nowLong of 1,000,000,000,000 the result is
	 * 999,395,200,000.
	 */
	public long getLongTimeAgo(long nowLong)
	{
		return (nowLong - this.value);

	}

}
