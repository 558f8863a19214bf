/*
 * Binds an InfoGraphData to a horizontal binary bar layout: getView inflates it and caches the
 * title, bar and highlight text views, and setViewData fills them, appending key views for at most
 * the first three series in identifier order. Because those cached fields come from the last
 * getView, setViewData expects the view this holder inflated. A listener installed on the bar
 * shows a highlighted series' share as a rounded percent in its color and, when cleared, the sum
 * of all numeric values in dark gray.
 */
package com.selmetor.report.framework.android.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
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
import com.selmetor.report.framework.android.views.HorizontalBinaryBarView;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class BinaryBarHolder implements ViewHolder<InfoGraphData> {

	private TextView titleView;
	private HorizontalBinaryBarView binaryBar;
	private TextView highLightText;
	private TextView subHighlightText;

	@Override
	public void setViewData(final InfoGraphData data, View view, LayoutInflater inflater) { 
		
		final TreeMap<Integer, InfoGraphSeries> map = data.getKeyMap();
		Set<Integer> keySet = map.keySet();
		Context context = view.getContext();
		Resources resources = context.getResources();
		Iterator<Integer> iterator = keySet.iterator();

		//If data is changed, the key text views has to be cleared.
		LinearLayout topContLayout = (LinearLayout) view; 
		int childCount = topContLayout.getChildCount();
		// The layout's first four children are fixed, so anything after them is a key view from an
		// earlier bind; removing those keeps key views from piling up when a view is rebound.
		if(childCount>4){ //remove previous keyviews
			topContLayout.removeViews(4, (childCount-4));
		}

		// Adding data to view..
		binaryBar.setGraphData(data);
		float dimensionPixelSize = resources
				.getDimension(R.dimen.info_chart_width);
		// Rounded to whole pixels so every key view gets the same fixed width, centered in the
		// column.
		int itemWidth = Math.round(dimensionPixelSize);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;

		// Built fresh on each bind so the listener's clear action sums the data just bound.
		GraphView.GraphResponseListener listener = setupResponseListener(highLightText,
				subHighlightText, data);
		binaryBar.setResponseListener(listener);

		String title = data.getTitle();
		titleView.setText(title);

		// The view is configured for displaying up to 3 series
		// Every series has a legend and a value which are put into key views.
		ViewGroup linearLayout;
		// The nested checks stop at three series; any further series in the map gets no key view.
		if (iterator.hasNext()) {
			Integer key1 = iterator.next();
			InfoGraphSeries infoGK1 = map.get(key1);
			// colorResourceId is resolved as a color resource, so an id that isn't one throws
			// Resources.NotFoundException.
			int color1 = resources.getColor(infoGK1.colorResourceId); 
			linearLayout = getKeyView(inflater, infoGK1, color1, topContLayout); 
			topContLayout.addView(linearLayout,layoutParams);

			if (iterator.hasNext()) {
				Integer key2 = iterator.next();
				InfoGraphSeries infoGK2 = map.get(key2);
				int color2 = resources.getColor(infoGK2.colorResourceId); //set a resource Id. 
				linearLayout = getKeyView(inflater, infoGK2, color2, topContLayout); 
				topContLayout.addView(linearLayout,layoutParams);

				if(iterator.hasNext()) { 
					Integer key3= iterator.next();
					InfoGraphSeries infoGK3 = map.get(key3);
					int color3 = resources.getColor(infoGK3.colorResourceId); //set a resource Id. 
					linearLayout = getKeyView(inflater, infoGK3, color3, topContLayout);
					topContLayout.addView(linearLayout,layoutParams);
				} 
			}
		}
	}
	
	/**
	 * Inflated against the parent but not attached, so the caller adds it with its own layout
	 * params. The magnitude text and the outlined rectangle behind it both take the series color.
	 */
	protected ViewGroup getKeyView(LayoutInflater inflater, InfoGraphSeries infoGK, int color, ViewGroup topContLayout ) { 
		ViewGroup linearLayout = (ViewGroup) inflater.inflate(R.layout.infograph_keylayout, topContLayout, false);
		TextView keyMag = (TextView) linearLayout.findViewById(R.id.infograph_key_magnitude);
		keyMag.setText(String.valueOf(infoGK.numericValue));
		keyMag.setTextColor(color);
		TextView keyText = (TextView) linearLayout.findViewById(R.id.infograph_key_text);
		keyText.setText(infoGK.legend);
		
		ShapeDrawable d = new ShapeDrawable();
		Paint paint = d.getPaint();
		paint.setStrokeWidth(2f);
		paint.setStyle(Paint.Style.STROKE);
		RectShape shape = new RectShape();
		// The ADD filter combines the series color with the stroke's paint, tinting the
		// rectangle's 2-pixel outline.
		d.setColorFilter(color, PorterDuff.Mode.ADD);
		d.setShape(shape);
		
		keyMag.setBackground(d);
		return linearLayout; 
	}
	
	@Override
	public View getView(LayoutInflater inflater, ViewGroup parent) {
		View view = (LinearLayout) inflater.inflate(R.layout.infochart_binarybar, parent, false);
		this.titleView = (TextView) view.findViewById(R.id.infoChart_binary_title); 
		this.binaryBar = (HorizontalBinaryBarView) view.findViewById(R.id.infoChart_binary_bar); 
		this.highLightText = (TextView) view.findViewById(R.id.infoChart_text);
		this.subHighlightText = (TextView) view.findViewById(R.id.infoChart_subtext);		
		return view;
	}

	/**
	 * The binary bar title id being present shows that a reused view came from this layout.
	 */
	@Override
	public boolean isCorrectView(View view) {
		View someView = view.findViewById(R.id.infoChart_binary_title);
		return someView != null; 
	}

	public GraphView.GraphResponseListener setupResponseListener(final TextView view, final TextView subView, final InfoGraphData data) {
		GraphView.GraphResponseListener responseListener = new GraphView.GraphResponseListener() {
			
			@Override
			public void seriesHighlighted(InfoGraphSeries series) {

				// Based on normalizedValue, so normalizeSeries must have run: 0.456 becomes
				// Math.round(45.6) = 46, held as a float, so the text reads "46.0 % ".
				float outputValue = Math.round(100 * series.normalizedValue);
				
				view.setText(outputValue + " % ");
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
				// Summed on each clear, so the text reflects the series in the data at that
				// moment.
				int sumOfValues = data.getSumOfValues(); 
				view.setTextColor(Color.DKGRAY);
				view.setText(String.valueOf(sumOfValues)); 
			}
		};
		return responseListener;
	}
}
