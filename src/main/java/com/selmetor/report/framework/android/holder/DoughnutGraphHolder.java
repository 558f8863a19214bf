/*
 * Binds an InfoGraphData to a doughnut chart layout: getView inflates it and caches its views, and
 * setViewData sets the title and static type text, rebuilds one legend key view per series in
 * identifier order, passes the data to the doughnut view and installs a highlight listener. The
 * listener shows a highlighted series as a rounded percent of its normalized value, in the series
 * color, and falls back to the sum of numeric values in dark gray when cleared. getView must run
 * before setViewData, since the cached fields are only set there.
 */
package com.selmetor.report.framework.android.holder;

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
import com.selmetor.report.framework.android.views.DoughnutGraphView;
import com.selmetor.report.framework.android.views.GraphView;

import java.util.Set;
import java.util.TreeMap;

public class DoughnutGraphHolder implements ViewHolder<InfoGraphData> { 
	
	private LinearLayout keyCont; 
	private LinearLayout topContLayout; 
	private TextView title;
	private DoughnutGraphView donutView; 
	private TextView highLightText;
	private TextView subHighlightText;

	@Override
	public void setViewData(final InfoGraphData data, View view, LayoutInflater inflater) { 
		title.setText(data.getTitle());
		
		//If data is changed, the key text views has to be cleared.
		keyCont.removeAllViews();
		// Key views were cleared just above so this loop rebuilds them from scratch; unlike the
		// binary bar holder, every series gets a key view here.
		TreeMap<Integer, InfoGraphSeries> keyMap = data.getKeyMap();
		Set<Integer> keySet = keyMap.keySet();

		donutView.setGraphData(data);
		Context context = view.getContext();
		Resources resources = context.getResources();

		// Sets the text that is static.
		String typeText = data.getTypeText();
		// Set once per bind; the listener only changes the main highlight text, so this line stays
		// as given.
		subHighlightText.setText(typeText); 

		//Building and adding keyviews with legend and value.
		for (Integer key : keySet) {
			InfoGraphSeries infoGK = keyMap.get(key);
			// Not attached on inflate, so it is added to keyCont explicitly at the end of the
			// loop.
			View linearLayout = inflater.inflate(R.layout.infograph_keylayout, keyCont, false);
			TextView keyMag = (TextView) linearLayout.findViewById(R.id.infograph_key_magnitude);
			TextView keyText = (TextView) linearLayout.findViewById(R.id.infograph_key_text);
			keyMag.setText(String.valueOf(infoGK.numericValue));
			
			int color = resources.getColor(infoGK.colorResourceId); //set a resource Id. 
			keyText.setText(infoGK.legend);
			
			//Adding rectangle shape with dataset color.
			ShapeDrawable d = getRectangle(color);
			keyMag.setBackground(d);
			keyCont.addView(linearLayout);
		}
		
		GraphView.GraphResponseListener listener = setupResponseListener(highLightText, subHighlightText, data);
		donutView.setResponseListener(listener);
		
	}

	@Override
	public View getView(LayoutInflater inflater, ViewGroup parent) {
		topContLayout = (LinearLayout)inflater.inflate(R.layout.infochart_doughnut, parent, false);
		keyCont = (LinearLayout)topContLayout.findViewById(R.id.infograph_keylayout_cont);
		title = (TextView)topContLayout.findViewById(R.id.infoChart_dougnut_title);
		donutView = (DoughnutGraphView)topContLayout.findViewById(R.id.infoChart_dougnut);
		highLightText = (TextView) topContLayout.findViewById(R.id.infoChart_text);
		subHighlightText = (TextView) topContLayout.findViewById(R.id.infoChart_subtext);		
		return topContLayout;
	} 

	@Override
	public boolean isCorrectView(View view) {
		boolean correctView = false;
		// A null view gives false instead of throwing.
		if(view != null){ 
			View someView = view.findViewById(R.id.infoChart_dougnut);
			correctView = someView != null;
		}
		return correctView;
	}
	
	/**
	 * Returns a new drawable on each call, so each key view owns its own background: a rectangle
	 * with a 2-pixel stroke tinted by the series color through an ADD filter.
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

	public GraphView.GraphResponseListener setupResponseListener(final TextView view, final TextView subView, final InfoGraphData data) {
		GraphView.GraphResponseListener responseListener = new GraphView.GraphResponseListener() {
			
			@Override
			public void seriesHighlighted(InfoGraphSeries series) {

				// Needs normalizeSeries to have run; a normalizedValue of 0.25 becomes the float
				// 25.0, shown as "25.0 % ".
				float outputValue = Math.round(series.normalizedValue * 100);
				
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
				// Summed on each clear, so it reflects the series held by the data at that moment.
				int sumOfValues = data.getSumOfValues(); 
				view.setTextColor(Color.DKGRAY);
				view.setText(String.valueOf(sumOfValues)); 
			}
		};
		return responseListener;
	}
}
