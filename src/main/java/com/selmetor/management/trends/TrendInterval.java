/*
 * Lists the intervals a trend chart can group by, each tied to its trends column name and its
 * length in milliseconds, and maps chart view ids, ordinals and column names to an interval and
 * back.
 */
package com.selmetor.management.trends;

import com.selmetor.report.framework.android.R;

public enum TrendInterval {

	/**
	 * Lengths are in milliseconds, e.g. DAY is 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	YEAR(TrendContentProvider.KEY_YEAR, 31556900000L),
	MONTH(TrendContentProvider.KEY_MONTH, 2630000000L),
	DAY(TrendContentProvider.KEY_DAY, 86400000L),
	HOUR(TrendContentProvider.KEY_HOUR, 3600000L),
	MIN(TrendContentProvider.KEY_MINUTE, 60000L);


	public final String name;
	public final long value;  

	TrendInterval(String name, long value)
	{
		this.name = name;
		this.value = value; 

	}

	/**
	 * View ids are checked first; any other selector is taken as an ordinal, so 0 gives YEAR and 4
	 * gives MIN, while 5 or a negative value gives HOUR.
	 */
	public static TrendInterval getInterval(int selector)
	{
		final TrendInterval intValue;

		if(selector == R.id.infochart_int_monthly)
			intValue = MONTH;
		else if(selector == R.id.infochart_int_daily)
			intValue = DAY;
		else if(selector == R.id.infochart_int_hourly)
			intValue = HOUR;
		else
		{
			TrendInterval[] values = TrendInterval.values();
			
			// out-of-range selectors fall back to hourly
			if(selector < 0 || values.length <= selector)
				intValue = TrendInterval.HOUR;
			else
				intValue = values[selector];
		}
    
		return intValue;
	}

	/**
	 * Only the month and day column names are matched; the year and minute names and any other
	 * string give HOUR, and a null selector throws.
	 */
	public static TrendInterval getInterval(String selector)
	{
		final TrendInterval intValue;

		if(selector.equals(TrendContentProvider.KEY_MONTH))
			intValue = MONTH;
		else if(selector.equals(TrendContentProvider.KEY_DAY))
			intValue = DAY;
		else
			intValue = HOUR;

		return intValue;

	}



	public static int getIntervalViewId(String intervalValue)
	{
		final int intValueId;

		if(intervalValue.equals(TrendContentProvider.KEY_MONTH))
			intValueId = R.id.infochart_int_monthly;
		else if(intervalValue.equals(TrendContentProvider.KEY_DAY))
			intValueId = R.id.infochart_int_daily;
		else
			intValueId = R.id.infochart_int_hourly;

		return intValueId;

	}

}
