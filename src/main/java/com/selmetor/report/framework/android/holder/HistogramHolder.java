/*
 * Binds an InfoGraphData to a vertical bar layout: getView inflates it and caches the key
 * container, title, bar view and highlight texts, and setViewData rebuilds one legend key view per
 * series in identifier order, then sets the title, hands the data to the bar view and installs a
 * highlight listener. Highlighting a series shows its raw numeric value in its color rather than a
 * percent, so this display does not depend on normalizeSeries, and clearing shows the sum of all
 * values in dark gray. The bar view is found only through getGraphView.
 */
package com.selmetor.report.framework.android.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetor.report.framework.android.R;
import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.data.InfoGraphPoint;
import com.selmetor.report.framework.android.data.InfoGraphSeries;
import com.selmetor.report.framework.android.views.GraphView;
import com.selmetor.report.framework.android.views.VerticalBarView;

import java.util.Set;
import java.util.TreeMap;

public class HistogramHolder implements ViewHolder<InfoGraphData> {
	
	private TextView titleView;
	private LinearLayout keyCont; 
	private GraphView graphView;
	private TextView highLightText;
	private TextView subHighlightText;
	
	@SuppressLint("NewApi")
	@Override
	public void setViewData(final InfoGraphData data, View view, LayoutInflater inflater) { 
		TreeMap<Integer, InfoGraphSeries> map = data.getKeyMap(); 
		Set<Integer> keySet = map.keySet();
		Resources resources = view.getResources();
		
		// Cleared before the loop so a rebind doesn't stack key views left over from earlier data.
		keyCont.removeAllViews();
		for (Integer key : keySet) {
			InfoGraphSeries infoGK = map.get(key);
			View linearLayout = inflater.inflate(R.layout.infograph_keylayout, keyCont, false);
			TextView keyMag = (TextView) linearLayout.findViewById(R.id.infograph_key_magnitude);
			TextView keyText = (TextView) linearLayout.findViewById(R.id.infograph_key_text);
			keyMag.setText(String.valueOf(infoGK.numericValue));
			int color = resources.getColor(infoGK.colorResourceId); //set a resource Id. 
			keyText.setText(infoGK.legend);
			
			ShapeDrawable d = getRectangle(color); 
			keyMag.setBackground(d);

			keyCont.addView(linearLayout);
		}
		
		titleView.setText(data.getTitle());
		
		// The bar view gets the data before the listener is attached, and the same data object
		// backs the listener's sum.
		graphView.setGraphData(data);
		
		//Setup responseview
		GraphView.GraphResponseListener listener = setupResponseListener(highLightText, subHighlightText, data);
		graphView.setResponseListener(listener);
	}
	
	/**
	 * Returns a new drawable per call, so each key view owns its background: a 2-pixel stroke
	 * rectangle tinted by the series color through an ADD filter.
	 */
	public ShapeDrawable getRectangle(int color) { 
		ShapeDrawable d = new ShapeDrawable();
		Paint paint = d.getPaint();
		paint.setStrokeWidth(2f);
		paint.setStyle(Paint.Style.STROKE);
		RectShape shape = new RectShape();
		d.setColorFilter(color, PorterDuff.Mode.ADD);
		d.setShape(shape);
		return d;
	}

	@Override
	public View getView(LayoutInflater inflater, ViewGroup parent) {
		// Not attached here; the caller decides where the returned view goes.
		View inflatedView = inflater.inflate(R.layout.infochart_verticalbars_smallset, parent, false);
		this.keyCont =(LinearLayout)inflatedView.findViewById(R.id.infograph_keylayout_cont);
		this.titleView= (TextView) inflatedView.findViewById(R.id.infoChart_title);
		this.graphView= getGraphView(inflatedView);
		this.highLightText = (TextView) inflatedView.findViewById(R.id.infoChart_text);
		this.subHighlightText = (TextView) inflatedView.findViewById(R.id.infoChart_subtext);		
		return inflatedView;
	}

	@Override
	public boolean isCorrectView(View view) {
		View someView = getGraphView(view);
		return someView != null;
	} 
	
	/**
	 * getView and isCorrectView both use this lookup, so a subclass overriding it changes both the
	 * cached bar view and which views are accepted; a view under this id that isn't a
	 * VerticalBarView throws ClassCastException on the cast.
	 */
	protected GraphView getGraphView(View view) {
		return (VerticalBarView) view.findViewById(R.id.infochart_bars);
	}

	public GraphView.GraphResponseListener setupResponseListener(final TextView view, final TextView subView, final InfoGraphData data) {
		GraphView.GraphResponseListener responseListener = new GraphView.GraphResponseListener() {
			
			@Override
			public void seriesHighlighted(InfoGraphSeries series) {
				// A series with numericValue 42 shows "42", with no percent conversion.
				view.setText(String.valueOf(series.numericValue));
				Context context = view.getContext();
				Resources resources = context.getResources();
				int color = resources.getColor(series.colorResourceId);
				view.setTextColor(color);
			}

			@Override
			public void pointsHighlighted(InfoGraphPoint[] points) {
				// Not using the touch event for view. 
			}

			@Override
			public void clearResponse() {
				// Summed on each clear, so the text reflects the current series, and an int sum
				// wraps around on very large totals.
				int sumOfValues = data.getSumOfValues(); 
				view.setTextColor(Color.DKGRAY);
				view.setText(String.valueOf(sumOfValues)); 
			}
		};
		return responseListener;
	}

}
