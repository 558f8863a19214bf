/*
 * Builds a one-series chart of project visits over time. setReportSetting loads the interval and
 * range settings stored under "<projectId>.interval" and "<projectId>.range", falling back to hour
 * and week. loadDataFromStore counts visit trend rows per interval bucket since the start of that
 * range, and setProjectTrend turns the buckets into evenly spaced points, filling empty buckets
 * with zero. loadDataFromStore and setProjectTrend read the two entries that setReportSetting puts
 * in the settings map, so setContext and setParams must run before setReportSetting, and
 * setReportSetting before loading.
 */
package com.selmetor.report.framework.android.build;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.selmetor.framework.cloud.Trend;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.IfcQueryProvider;
import com.selmetor.management.trends.TrendCursorUtil;
import com.selmetor.management.trends.TrendInterval;
import com.selmetor.management.trends.TrendRange;
import com.selmetor.report.framework.IfcReportDataBuilder;
import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphPoint;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class ProjectTrendDataBuilder implements IfcReportDataBuilder<Project, InfoGraphData> {

    private Context context;
    private String projectId;

    public static final String KEY_TIME_INTERVAL ="interval";
    public static final String KEY_TIME_RANGE = "range";
    private static final String KEY_FORMAT ="{0}.{1}";

    /**
     * Starting with this placeholder lets getResult return a non-null object even before
     * setReportSetting replaces it.
     */
    private InfoGraphData empty = new InfoGraphData();
    private Project project;
    private IfcQueryProvider queryProvider;
    protected InfoGraphData data = empty;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setParams(String... ids) {
        // Only the first id is used, and calling with no ids throws
        // ArrayIndexOutOfBoundsException.
        projectId = ids[0];
    }

    @Override
    public void setItem(Project item) {
        this.project = item;
    }

    @Override
    public void setReportSetting() {
        // Each call starts a fresh result, so points from an earlier load are discarded.
        data = new InfoGraphData();
        ContentResolver cr =  context.getContentResolver();

        // With a project id of "p7" the key becomes "p7.interval", which is matched against the
        // setting's context-id column.
        String key = MessageFormat.format(KEY_FORMAT, projectId, KEY_TIME_INTERVAL);
        String where = SettingsCursorUtil.getWhereEqualToString(ReportSettingContentProvider.KEY_CONTEXTID, key);
        SettingsCursorUtil u = SettingsCursorUtil.getInstance();
        ReportSetting[] arr = u.getItems(cr, where);
        // If several rows share the key, the first one returned wins.
        if (arr.length >= 1){
            data.getSettings().put(KEY_TIME_INTERVAL, arr[0]);
        } else {
            // The default is only kept in memory for this result and is not written back to the
            // provider.
            ReportSetting setting = new ReportSetting();
            setting.setName(KEY_TIME_INTERVAL);
            setting.setSettingId(key);
            setting.setValue(TrendInterval.HOUR.name);
            data.getSettings().put(KEY_TIME_INTERVAL, setting);
        }

        key = MessageFormat.format(KEY_FORMAT, projectId, KEY_TIME_RANGE);
        where = SettingsCursorUtil.getWhereEqualToString(ReportSettingContentProvider.KEY_CONTEXTID, key);
        u = SettingsCursorUtil.getInstance();
        arr = u.getItems(cr, where);
        if (arr.length >= 1){
            data.getSettings().put(KEY_TIME_RANGE, arr[0]);
        } else {
            ReportSetting setting = new ReportSetting();
            setting.setSettingId(key);
            setting.setName(KEY_TIME_RANGE);
            setting.setValue(TrendRange.WEEK.name);
            data.getSettings().put(KEY_TIME_RANGE, setting);
        }

    }

    @Override
    public void setQueryProvider(IfcQueryProvider queryProvider) {
        this.queryProvider = queryProvider;
    }

    @Override
    public void loadDataFromStore() {
        // Returning early leaves the result holding only its settings and no points.
        if (queryProvider == null || project == null || TextUtils.isEmpty(projectId))
            return;

        long now = (new Date()).getTime(); //the current millis for today
        HashMap<String, ReportSetting> map = data.getSettings();
        // The interval's name is used directly as the column to select and group by, so each
        // distinct value in that column becomes one bucket.
        TrendInterval trendInterval = TrendInterval.getInterval(map.get(KEY_TIME_INTERVAL).getValue());
        String time_interval = trendInterval.name;
        String time_range = map.get(KEY_TIME_RANGE).getValue();
        TrendRange range = TrendRange.getRange(time_range);

        // In MessageFormat a doubled single quote gives one literal quote, so {6} ends up quoted
        // in the SQL. The all-# number pattern prints the timestamp without grouping separators,
        // which would otherwise break the comparison.
        String pattern =  "SELECT {0}, count({1}) FROM {2} WHERE {3}={4} AND {5}=''{6}'' AND {7} > {8, number, #####################} GROUP BY {0}";
        String query = MessageFormat.format(pattern,
                time_interval, //0
                "_id",       //1
                "trends",  // 2
                "trend_ownerid",       //3
                DatabaseUtils.sqlEscapeString(project.getProjectId()),       //4
                "trend_type",          //5
                "visits",        //6
                "trend_timestamp", //7
                range.getLongTimeAgo(now));         //8
        Cursor cursor = this.queryProvider.runRawQuery(query);
        TrendCursorUtil u = TrendCursorUtil.getInstance();
        // These names must match the select expressions exactly, because they are the columns the
        // cursor util reads back.
        String[] columns = new String[]{time_interval, "count(_id)"};
        Trend[]trends = u.extractArrayFromCursor(cursor, columns);
        setProjectTrend(trends);
    }


    public void setProjectTrend(Trend[] data) {
        long interval = 0;
        int goalCount = 0;
        Long lowValue = Long.valueOf(0);

        HashMap<String, ReportSetting> map = this.data.getSettings();
        String s = map.get(KEY_TIME_INTERVAL).getValue();
        TrendInterval tt = TrendInterval.getInterval(s);
        interval = tt.value; //the interval length
        // The span runs from the first to the last trend's bucket value. For example, with
        // interval 3600, first 7200 and last 18000, the count is (10800 / 3600) + 1 = 4 points. No
        // trends gives zero points.
        if (data.length > 1){
            lowValue = Long.valueOf(data[0].getData1());
            Long highValue = Long.valueOf(data[data.length - 1].getData1());
            goalCount = (int)((highValue - lowValue) / interval) + 1;
        } else if (data.length == 1) {
            lowValue = Long.valueOf(data[0].getData1());
            goalCount = 1;
        }

        InfoGraphPoint[] points = new InfoGraphPoint[goalCount];
        int index = 0;
        // index advances only when a trend fills the current slot. With trends at 7200, 14400 and
        // 18000, the slot at 10800 gets a zero point and the next slot still compares against
        // 14400.
        for (int i = 0; i < points.length; i++){
            points[i] = new InfoGraphPoint();
            points[i].x = i;

            long value = lowValue + (i * interval); //calculate what this points value should be
            Trend point = data[index];
            String s1 = point.getData1();
            String s2 = String.valueOf(value);
            // The comparison is textual, so a trend value only matches when its string is exactly
            // the decimal form of the computed slot value.
            if (s1.equals(s2)) { //this data was a point we have data for
                points[i].xLabel=point.getData1();
                points[i].y=Integer.valueOf(point.getData2());
                points[i].yLabel=point.getData2();
                index++;
            } else { //this point does not have data
                points[i].xLabel=s2;
                points[i].y=0;
                points[i].yLabel="0";
            }

        }

        // Series 0 receives the label, colour and points, and the max and min are computed only
        // after the points are in place.
        this.data.put(0, "Project Visits", 0, R.color.blue_dk);
        this.data.setPoints(0, points);
        this.data.calculateMaxPoint();
        this.data.calculateMinPoint();

    }

    @Override
    public void setTypeInformation() {
        data.setType("Trend");
        data.setTypeText("Visits");
    }

    @Override
    public void setDisplayText() {
        data.setTitle("Project visit trend");
    }

    @Override
    public InfoGraphData getResult() {
        return this.data;
    }
}
