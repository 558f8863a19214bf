/*
 * Builds a visits-over-time chart for one step: it reads the stored interval and range settings,
 * loads per-time visit counts and turns each row into a point of a single series. Subclasses only
 * supply the chart title for their step type. setReportSetting creates the InfoGraphData that the
 * other build methods fill, so it has to run before loadDataFromStore, setDisplayText and
 * setTypeInformation, which would otherwise hit a null data.
 */
package com.selmetor.report.framework.android.build;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.framework.cloud.Trend;
import com.selmetor.management.trends.TrendInterval;
import com.selmetor.management.trends.TrendRange;
import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphPoint;

import java.text.MessageFormat;
import java.util.Date;

/**
 * To get data from calculating last visit timestamp for an execution step.
 * 
 * @param <T> step type
 */
public abstract class InfoGraphLastVisitBuilder<T extends Step> extends ReportStepDataBuilder {
	
	private static final String KEY_FORMAT = "{0}.{1}.{2}";
	
	/**
	 * These names serve both as the last part of each setting key and as the keys in the data's
	 * settings map.
	 */
	public static final String KEY_TIME_INTERVAL= "interval";
	public static final String KEY_TIME_RANGE = "range"; 
	
	@Override
	public void loadDataFromStore() {
		
		// Without a query provider, step, work id or flow id nothing is loaded, and data stays as
		// setReportSetting left it.
		if (this.queryProvider == null || this.step == null
				|| TextUtils.isEmpty(workId) || TextUtils.isEmpty(flowId)) {
			return;
		}
		
		final Cursor cursor = retrieveCursor(KEY_FORMAT, "last_vst");
		
		processCursor(cursor);
		
		closeCursor(cursor);
	}

	private void processCursor(final Cursor cursor) {
		
		// A null or empty cursor gets the no-data series with an empty point array instead.
		if (cursor != null && cursor.moveToFirst()) {
			// Sizes the array to one point per row, indexed 0 to count − 1 in cursor order.
			final int count = cursor.getCount();
			final InfoGraphPoint[] points = new InfoGraphPoint[count];
			final Trend trend = new Trend();
			final Date date = new Date();

			int i = 0;
			
			trend.setOwnerId(flowId);
			
			do {
				points[i] = new InfoGraphPoint();
				
				//first column holds the visit time in milliseconds, second the number of visits
				String dateStr = cursor.getString(0);
				// A non-numeric first column makes parseLong throw a NumberFormatException.
				long dateLong = Long.parseLong(dateStr);
				int newInt = cursor.getInt(1);

				date.setTime(dateLong);
				trend.setTimeStamp(date);
				trend.setData1(String.valueOf(newInt));

				points[i].x = i;
				// The label is the millisecond value of the hour that Trend derives from the row's
				// timestamp.
				points[i].xLabel = String.valueOf(trend.getHour().getTime());
				points[i].y = newInt;
				points[i].yLabel = trend.getData1(); //number of visits
				i++;

			} while(cursor.moveToNext());


			// Series 0 holds all the points, and max and min are computed only after the points
			// are set.
			data.put(0, "Visits", 0, R.color.blue_dk);
			data.setPoints(0, points);
			this.data.calculateMaxPoint();
			this.data.calculateMinPoint();
		} else {
			final String noDataStr = this.context.getString(R.string.no_data_available);
			data.put(0, noDataStr, 0, R.color.blue_nv);
			data.setPoints(0, new InfoGraphPoint[0]);
		}
	}
	
	protected void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void setTypeInformation() {
		
		data.setType("Trend");
		data.setTypeText("Visits");
	}
	
	@Override
	public void setDisplayText() {
		this.data.setTitle(getTitleFromStep((T) this.step));
	}
	
	@Override
	public void setReportSetting() {
		this.data = new InfoGraphData();
		setReportSettingsDelegated(this.context.getContentResolver());
	}
	
	/**
	 * Load the interval and range report settings, falling back to an hourly
	 * interval and a weekly range when none is stored.
	 * 
	 * @param resolver content resolver
	 */
	protected void setReportSettingsDelegated(ContentResolver resolver) {
		// With flow id "flowA" and step id "s3" the key is "flowA.s3.interval"; a stored setting
		// is used only when exactly one row matches, so zero or several matches both lead to the
		// default.
		String key = MessageFormat.format(KEY_FORMAT, this.flowId, this.step.getId()
				, KEY_TIME_INTERVAL);
		String selection = SettingsCursorUtil
				.getWhereEqualToString("reportsetting_cont_id", key);
		SettingsCursorUtil u = SettingsCursorUtil.getInstance();
		ReportSetting[] settings = u.getItems(resolver, selection);
		
		if (settings.length == 1) {
			this.data.getSettings().put(KEY_TIME_INTERVAL, settings[0]);
		} else {
			ReportSetting s = new ReportSetting();
			
			s.setName(KEY_TIME_INTERVAL);
			s.setSettingId(key);
			s.setValue(TrendInterval.HOUR.name);
			
			this.data.getSettings().put(KEY_TIME_INTERVAL, s);
		}
		
		// The range follows the same rule, with the key "flowA.s3.range" and the default value
		// "week".
		key = MessageFormat.format(KEY_FORMAT, this.flowId, this.step.getId()
				, KEY_TIME_RANGE);
		selection = SettingsCursorUtil
				.getWhereEqualToString("reportsetting_cont_id", key);
		u = SettingsCursorUtil.getInstance();
		settings = u.getItems(resolver, selection);
		
		if (settings.length == 1) {
			this.data.getSettings().put(KEY_TIME_RANGE, settings[0]);
		} else {
			ReportSetting s = new ReportSetting();
			
			s.setName(KEY_TIME_RANGE);
			s.setSettingId(key);
			s.setValue(TrendRange.WEEK.name);
			
			this.data.getSettings().put(KEY_TIME_RANGE, s);
		}
	}
	
	/**
	 * Get matching context step title
	 * 
	 * @param step information step
	 * @return text title
	 */
	protected abstract String getTitleFromStep(T step);
	
}
