/*
 * Turns a past date into text relative to now: minutes under an hour, hours under a day, and
 * otherwise the localized date. Each form carries the given prefix string, and a null date gives
 * an empty string.
 */
package com.selmetor.management.library.content;

import android.content.Context;

import com.selmetor.android.common.R;

import java.text.DateFormat;
import java.util.Date;

public class TimeInterval {
	private final static int MIN_IN_MILLI = 60 * 1000;
	private final static int HOUR_IN_MILLI = 60 * MIN_IN_MILLI;
	private final static String EMPTY = "";

	public static String getTimeInterval(Context context, int defaultStringId, Date origDate) {
		String result;
		if (origDate == null) {
			result = EMPTY;
		}
		else {
			String prefixText = context.getString(defaultStringId);

			Date now = new Date();
			long diff = now.getTime() - origDate.getTime();
			
			if (diff < HOUR_IN_MILLI) {
				// Integer division truncates before rounding, e.g. 119,999 ms gives 1 and so the
				// singular minute text. A future date gives a negative delta, which also picks the
				// singular form.
				int delta = Math.round(diff / 60000);
				// singular or plural
				int id = (delta <= 1) ? R.string.timeIntervalMinAgo : R.string.timeIntervalMinsAgo;
				result = context.getString(id, prefixText, delta);
			}
			else if (diff < 24 * HOUR_IN_MILLI) {
				// The same truncation applies here, e.g. 90 minutes (5,400,000 ms) gives 1 hour.
				int delta = Math.round(diff / 3600000);
				// singular or plural
				int id = (delta <= 1) ? R.string.timeIntervalHourAgo : R.string.timeIntervalHoursAgo;
				result = context.getString(id, prefixText, delta);
			}
			else {
				final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
				String dateString = dateFormat.format(origDate);
				result = context.getString(R.string.prefixTimeInterval, prefixText, dateString);
			}
		}
		return result;

	}

}
