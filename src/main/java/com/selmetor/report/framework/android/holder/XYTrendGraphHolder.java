/*
 * Binds an InfoGraphData trend chart to a reusable card view with a title, an interactive line
 * graph, summary text, statistic rows and two button rows for choosing the trend range and the
 * sampling interval. getView inflates the layout, caches its child views and attaches the two
 * click listeners; setViewData must come after it, because it fills the cached views from one
 * item. The listeners share the bound item with the holder: it is cleared on every bind and set
 * again only when the primary series has points. A click marks the chosen button, stores the new
 * value in the item's settings and writes that setting to the content provider, inserting it if no
 * row exists yet.
 */
package com.selmetor.report.framework.android.holder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.trends.TrendInterval;
import com.selmetor.management.trends.TrendRange;
import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.build.ReportSetting;
import com.selmetor.report.framework.android.build.SettingsCursorUtil;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphPoint;
import com.selmetor.report.framework.android.data.InfoGraphSeries;
import com.selmetor.report.framework.android.views.GraphView;
import com.selmetor.report.framework.android.views.GraphView.GraphResponseListener;
import com.selmetor.report.framework.android.views.InteractiveLineGraphView;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

public class XYTrendGraphHolder implements ViewHolder<InfoGraphData> {

	/**
	 * Hold the view id of the last clicked option, not a position. The click listeners set them,
	 * and TrendInterval.getInterval and TrendRange.getRange turn that id back into a value.
	 */
	public int intervalIndex = 0;
	public int rangeIndex = 0;

	private TextView titleView;
	private GraphView graphView;
	private LinearLayout keyCont;
	private TextView highLightText;
	private TextView subHighlightText;
	private View range1;
	private View range2;
	private View range3;
	private View range4;
	private View range5;
	private View interval1;
	private View interval2;
	private View interval3;
	private OnClickListener rangeClickListener;
	private OnClickListener intervalClickListener;
	private RadioGroup rangeGroup;
	private RadioGroup intervalGroup;


	@Override
	public void setViewData(InfoGraphData item, View convertView,
			LayoutInflater inflater) {

		TreeMap<Integer, InfoGraphSeries> map = item.getKeyMap();

		// The holder is reused across items, so old statistic rows must be cleared or they would
		// pile up on each bind.
		keyCont.removeAllViews();

		titleView.setText(item.getTitle());

		graphView.setGraphData(item);

		// Series key 0 is the primary series. The statistics, the interval options and the default
		// summary in clearResponse all read from it.
		InfoGraphSeries infoGraphSeries = map.get(0);
		InfoGraphPoint[] points = infoGraphSeries.getPoints();
		GraphResponseListener listener = setupResponseListener(
				highLightText, subHighlightText, item);
		graphView.setResponseListener(listener);
		((OnIntervalChecked)intervalClickListener).item = null;
		((OnRangeChecked)rangeClickListener).item = null;
		if (points != null && points.length != 0){
		
		addStats(item, inflater, infoGraphSeries);
		
		addInervalOptions(infoGraphSeries);
		
		HashMap<String, ReportSetting> settings = item.getSettings();
		
		// The stored setting name is mapped to a button id. setSelectedInterval then marks that
		// button without firing its click listener, so nothing is written back during a bind.
		String value = settings.get("interval").getValue();
		int interval = TrendInterval.getIntervalViewId(value);
		setSelectedInterval(interval);
		
		
		int range = TrendRange.getRangeViewId(settings.get("range").getValue());
		setSelectedRange(range);
		
		
		((OnIntervalChecked)intervalClickListener).item = item;
		
		((OnRangeChecked)rangeClickListener).item = item;
		
		}
		
	}

	
	/**
	 * Shows the coarser interval buttons only when the series spans enough time. 86400000 ms is 24
	 * hours and 2.63E9 ms is about 30.4 days. For a 10-day span the daily button is shown and the
	 * monthly one hidden. interval3 is never hidden here.
	 */
	private void addInervalOptions(InfoGraphSeries infoGraphSeries) {
		long xRange = infoGraphSeries.getXValueRange();
		if(xRange > 2.63E9){
			interval1.setVisibility(View.VISIBLE);
		}else{
			interval1.setVisibility(View.GONE);
		}
		if(xRange > 86400000l){
			interval2.setVisibility(View.VISIBLE);
		}else{
			interval2.setVisibility(View.GONE);
		}
	}


	/**
	 * Adds four key rows in order: maximum, minimum, average and total. The max and min rows read
	 * "↑ value type on time", with the time taken from the point's xLabel as epoch milliseconds.
	 * The {3, time} format prints only the time of day.
	 */
	protected void addStats(InfoGraphData item, LayoutInflater inflater,
			InfoGraphSeries infoGraphSeries) {
		
		InfoGraphPoint maxPoint = infoGraphSeries.getMaxPoint();
		String keyString = item.getTypeText();
		addStatisticKey(item, inflater, "{0} {1} {2} on  {3, time}",
				"↑", String.valueOf(maxPoint.y), keyString, new Date(Long.valueOf(maxPoint.xLabel)));
		
		
		InfoGraphPoint minPoint = infoGraphSeries.getMinPoint();
		String typeText = item.getTypeText();
		addStatisticKey(item, inflater, "{0} {1} {2} on  {3, time}",
				"↓", String.valueOf(minPoint.y), typeText, new Date(Long.valueOf(minPoint.xLabel)));
		
		
		float average = infoGraphSeries.getAverage();
		// MessageFormat formats the float and long arguments as locale numbers with grouping, so
		// an average of 1234.5 shows as "1,234.5" in a US locale.
		addStatisticKey(item, inflater, "Average {0} {1}", average, typeText);
		
		long seriesSum = infoGraphSeries.getSeriesSum();
		addStatisticKey(item, inflater, "Total {0} {1}", seriesSum, typeText);
	}

	public void addStatisticKey(InfoGraphData item, LayoutInflater inflater,
			String formatString, Object... objs) {
		
		// The row is inflated against keyCont without attaching it, so it gets keyCont's layout
		// params. addView then appends it below the rows already there.
		View keyView = inflater.inflate(R.layout.infograph_keylayout,
				keyCont, false);

		TextView keyMag = (TextView) keyView.findViewById(R.id.infograph_key_magnitude);
		
		
		String text = MessageFormat.format(formatString, objs);
		keyMag.setText(text);
		
		keyCont.addView(keyView);
	}

	/**
	 * Builds an unfilled rectangle with a 2-pixel outline. The given color is applied as an ADD
	 * color filter on top of the paint.
	 */
	public ShapeDrawable getRectangle(int color) {

		ShapeDrawable shapeDrawable = new ShapeDrawable();
		Paint fillPaint = shapeDrawable.getPaint();
		fillPaint.setStrokeWidth(2);
		fillPaint.setStyle(Paint.Style.STROKE);

		RectShape rectShape = new RectShape();

		shapeDrawable.setColorFilter(color, PorterDuff.Mode.ADD);
		shapeDrawable.setShape(rectShape);


		return shapeDrawable;
	}

	@Override
	public View getView(LayoutInflater inflater, ViewGroup parent) {

		// Each child view is looked up once here and cached in fields. setViewData and the
		// listeners rely on these fields, so this must run before any bind.
		View conView = inflater.inflate(R.layout.infochart_xytrend,
				parent, false);

		titleView = (TextView) conView.findViewById(R.id.infoChart_title);
		graphView = (InteractiveLineGraphView) conView.findViewById(R.id.infochart_xytrend);
		keyCont = (LinearLayout) conView.findViewById(R.id.infograph_keylayout_cont);

		highLightText = (TextView) conView.findViewById(R.id.infoChart_text);
		subHighlightText = (TextView) conView.findViewById(R.id.infoChart_subtext);

		// Ranges
		range1 = conView.findViewById(R.id.infochart_range_year);
		range2 = conView.findViewById(R.id.infochart_range_6m);
		range3 = conView.findViewById(R.id.infochart_range_1m);
		range4 = conView.findViewById(R.id.infochart_range_1w);
		range5 = conView.findViewById(R.id.infochart_range_1d);

		interval1 = conView.findViewById(R.id.infochart_int_monthly);
		interval2 = conView.findViewById(R.id.infochart_int_daily);
		interval3 = conView.findViewById(R.id.infochart_int_hourly);

		intervalGroup = (RadioGroup) conView.findViewById(R.id.infochart_intervals);
		intervalClickListener = new OnIntervalChecked(intervalGroup);
		setIntervalClickListener(intervalClickListener);

		rangeGroup = (RadioGroup) conView.findViewById(R.id.infochart_trend_range);
		rangeClickListener = new OnRangeChecked(rangeGroup);
		setRangeClickListener(rangeClickListener);

		// Tagging the root with this holder lets a caller get the holder back from a recycled
		// view.
		conView.setTag(this);
		return conView;
	}

	@Override
	public boolean isCorrectView(View view) {
		View someView = view.findViewById(R.id.infochart_xytrend);
		return someView != null;
	}

	/**
	 * Returns the graph's callbacks, which drive the two summary text views. Highlighting a series
	 * shows its value in the series color. Highlighting points shows a value and a date.
	 * clearResponse restores the default summary for the primary series.
	 */
	public GraphResponseListener setupResponseListener(
			final TextView view, final TextView subView,
			final InfoGraphData item) {

		GraphResponseListener responseListener = new GraphResponseListener() {

			@Override
			public void seriesHighlighted(InfoGraphSeries series) {

				view.setText(String.valueOf(series.numericValue));

				Context context = view.getContext();
				Resources resources = context.getResources();
				
				int color = resources.getColor(series.colorResourceId);
				
				view.setTextColor(color);
			}

			@Override
			public void pointsHighlighted(InfoGraphPoint[] points) {

				// The main text comes from the first highlighted point, while the date comes from
				// the last one. The array must not be empty.
				view.setText(String.valueOf(points[0].yLabel));
				String subMsg = MessageFormat.format("{0} on {1}",
						item.getTypeText(),
						new Date(Long.valueOf(points[points.length - 1].xLabel)));
				subView.setText(subMsg);
			}

			@Override
			public void clearResponse() {

				// The summary is rebuilt from the item captured at bind time, not from the graph's
				// current state.
				InfoGraphSeries infoGraphSeries = item.getKeyMap().get(0);
				InfoGraphPoint[] points = infoGraphSeries.getPoints();

				String msg = null;
				
				String subMsg = null;
				
				if (points.length == 0) {
					
					msg = "0";
					
					subMsg = "No Data Available!";
					
				} else if (points.length == 1) {
					
					msg = MessageFormat.format("{0} {1}", "▲",
							points[points.length - 1].yLabel);
					subMsg = MessageFormat.format("{0} on {1}",
							item.getTypeText(), 
							new Date(Long.valueOf(points[points.length - 1].xLabel)));
					
				} else if (points.length > 1) {

					// The change is measured between the last two points. A difference of zero
					// falls to "▼", because only a positive difference gives "▲".
					int difference = points[points.length - 1].y
							- points[points.length - 2].y;

					String param = difference > 0 ? "▲" : "▼";
					
					int abs = Math.abs(points[points.length - 2].y);
					
					// When the previous value is zero no percentage can be formed, so the raw
					// difference is shown instead.
					if (abs == 0){
							msg = MessageFormat.format("{0} {1}", 
									param,
									points[points.length - 1].yLabel);
							
							subMsg = MessageFormat.format("{0} {1, number, #.####} on {2, date}", 
									param, 
									difference,
									new Date(Long.valueOf(points[points.length - 1].xLabel)));
					}else{
						// This is whole-number arithmetic before the float conversion. Going from
						// 8 to 10 gives 2*100/8 = 25, and going from 3 to 4 gives 100/3 = 33,
						// shown as "▲ 33% on" followed by the date.
						float percent = Math.abs(difference)*100/abs;
						
							msg = MessageFormat.format("{0} {1}", 
									param,
									points[points.length - 1].yLabel);
							
							subMsg = MessageFormat.format("{0} {1, number, #.####}% on {2, date}", 
									param, 
									percent,
									new Date(Long.valueOf(points[points.length - 1].xLabel)));
					}

				}

				view.setText(msg);
				subView.setText(subMsg);

			}
		};
		return responseListener;
	}



	public OnClickListener getIntervalClickListener() {
		return intervalClickListener;
	}


	/**
	 * Only the matching button is marked selected, and the other buttons keep their current state.
	 * An id that matches none of them changes nothing.
	 */
	protected void setSelectedInterval(int id){
		if(id == R.id.infochart_int_monthly){
			interval1.setSelected(true);
		}else if(id == R.id.infochart_int_daily){
			interval2.setSelected(true);
		}else if(id == R.id.infochart_int_hourly){
			interval3.setSelected(true);
		}
	}
	
	/**
	 * All three interval buttons share one listener, which tells the buttons apart by the clicked
	 * view's id.
	 */
	protected void setIntervalClickListener(OnClickListener intervalClickListener) {
		this.intervalClickListener = intervalClickListener;
		interval1.setOnClickListener(this.intervalClickListener);
		interval2.setOnClickListener(this.intervalClickListener);
		interval3.setOnClickListener(this.intervalClickListener);
	}


	public OnClickListener getRangeClickListener() {
		return rangeClickListener;
	}


	protected void setSelectedRange(int id) {
		if(id == R.id.infochart_range_year){
			range1.setSelected(true);
		}else if(id == R.id.infochart_range_6m){
			range2.setSelected(true);
		}else if(id == R.id.infochart_range_1m){
			range3.setSelected(true);
		}else if(id == R.id.infochart_range_1w){
			range4.setSelected(true);
		}else if(id == R.id.infochart_range_1d){
			range5.setSelected(true);
		}
	}
	
	/**
	 * All five range buttons share one listener, which handles them by view id in the same way as
	 * the interval buttons.
	 */
	protected void setRangeClickListener(OnClickListener rangeClickListener) {
		this.rangeClickListener = rangeClickListener;

		range1.setOnClickListener(this.rangeClickListener);
		range2.setOnClickListener(this.rangeClickListener);
		range3.setOnClickListener(this.rangeClickListener);
		range4.setOnClickListener(this.rangeClickListener);
		range5.setOnClickListener(this.rangeClickListener);

	}





	/**
	 * Shared click behaviour for a button row. The group holds the buttons, and item is the bound
	 * data, which setViewData sets or clears.
	 */
	private abstract class OnCheckListener implements OnClickListener {

		InfoGraphData item;
		private final RadioGroup group;
		
		private OnCheckListener(RadioGroup group) {
			this.group = group;
		}
		
		@Override
		public void onClick(View v) {
			// Every child of the group must be a Button. The selected child shows its hint as its
			// label and every other child is blanked, so only the chosen option shows text.
			int numberOfChild = group.getChildCount();
			for (int i = 0; i < numberOfChild; i++) {

				View childAt = group.getChildAt(i);
				boolean selected = v.getId() == childAt.getId();
				childAt.setSelected(selected);
				if (selected){
					Button button = (Button)childAt;
					button.setText(button.getHint());
				}else{
					Button button = (Button)childAt;
					button.setText("");
				}
			}
			
		}
	}
	
	private final class OnIntervalChecked extends OnCheckListener{

		private OnIntervalChecked(RadioGroup group) {
			super(group);
		}

		@Override
		public void onClick(View v) {
			
			// A null item means no series data is bound, so the click does nothing, not even the
			// visual selection.
			if(item != null){
				
				super.onClick(v);
				
				XYTrendGraphHolder.this.intervalIndex = v.getId();
				
				ReportSetting reportSetting = item.getSettings().get("interval");
				
				TrendInterval interval = TrendInterval.getInterval(XYTrendGraphHolder.this.intervalIndex);
				
				reportSetting.setValue(interval.name);
				
				SettingsCursorUtil util = SettingsCursorUtil.getInstance();
				
				// The setting is looked up by its id. If no row exists it is inserted, otherwise
				// the existing row is updated with the new value.
				String where = BaseCursorUtil.getWhereEqualToString("reportsetting_cont_id", reportSetting.getSettingId());
				
				ContentResolver contentResolver = SelmetorApplication.getContext().getContentResolver();
				ReportSetting[] items = util.getItems(contentResolver, where);
				int length = items.length;
				if (length == 0) {
					util.insertItemInBackground(contentResolver, reportSetting);
				} else {
					util.updateItemInBackground(contentResolver, reportSetting, where);
				}
				
			}
			
			
		}
	}
	

	private final class OnRangeChecked extends OnCheckListener{

		private OnRangeChecked(RadioGroup group) {
			super(group);
		}

		@Override
		public void onClick(View v) {
			
			if(item != null){
				
				super.onClick(v);
				
				// As with intervals, the stored value is the clicked view id. TrendRange.getRange
				// maps that id to the range whose name is saved.
				XYTrendGraphHolder.this.rangeIndex = v.getId();
				
				ReportSetting reportSetting = item.getSettings().get("range");
				
				TrendRange range = TrendRange.getRange(XYTrendGraphHolder.this.rangeIndex);
				
				reportSetting.setValue(range.name);
				
				SettingsCursorUtil util = SettingsCursorUtil.getInstance();
				
				String where = BaseCursorUtil.getWhereEqualToString("reportsetting_cont_id", reportSetting.getSettingId());
				
				ContentResolver contentResolver = SelmetorApplication.getContext().getContentResolver();
				ReportSetting[] items = util.getItems(contentResolver, where);
				int length = items.length;
				
				if (length == 0) {
					util.insertItemInBackground(contentResolver, reportSetting);
				} else {
					util.updateItemInBackground(contentResolver, reportSetting, where);
				}
			}
		}
	}




}
