/*
 * Turns InfoGraphData entries into chart views, choosing a ViewHolder class by the entry's type
 * string from a static table. getView reuses convertView when a new holder of the item's type
 * accepts it; otherwise it builds a new view and stores the holder in the view's tag. Either way,
 * the holder then fills the view with the entry's data.
 */
package com.selmetor.management.library.work;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selmetor.report.framework.android.data.InfoGraphData;
import com.selmetor.report.framework.android.holder.BinaryBarHolder;
import com.selmetor.report.framework.android.holder.DoughnutGraphHolder;
import com.selmetor.report.framework.android.holder.HistogramHolder;
import com.selmetor.report.framework.android.holder.ViewHolder;
import com.selmetor.report.framework.android.holder.XYTrendGraphHolder;

import java.util.HashMap;

public class WorkReportAdapter extends ArrayAdapter<InfoGraphData> {

	/**
	 * Keyed by InfoGraphData.getType(); each class is created by reflection, so it needs an
	 * accessible constructor with no arguments.
	 */
	private static HashMap<String, Class<? extends ViewHolder<InfoGraphData>>> holderMap 
			= new HashMap<String, Class<? extends ViewHolder<InfoGraphData>>>();
	
	private LayoutInflater inflater;

	static {
		holderMap.put("MediumSizedSet", HistogramHolder.class);
		holderMap.put("SmallSizedSet", BinaryBarHolder.class);
		holderMap.put("LargeSizedSet", DoughnutGraphHolder.class);
		holderMap.put("Trend", XYTrendGraphHolder.class);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InfoGraphData data = getItem(position);
		ViewHolder<InfoGraphData> holder;
		if(isNewViewNeeded(convertView, data)){
			holder = getNewHolder(data);
			convertView = holder.getView(inflater, parent);
			convertView.setTag(holder);
		}else{
			// A reused view keeps the holder that an earlier call stored in its tag.
			holder = (ViewHolder<InfoGraphData>)convertView.getTag();
		}
		holder.setViewData(data, convertView, inflater);
		return convertView;
	}
	
	public boolean isNewViewNeeded(final View convertView, final InfoGraphData data) {
		boolean isNewView = (convertView == null);
		if(!isNewView){
			// A holder of the item's type is built only to test whether convertView has the right
			// layout for it.
			ViewHolder<InfoGraphData> holder = getNewHolder(data);
			isNewView = !holder.isCorrectView(convertView);
		}
		return isNewView;
	}

	private ViewHolder<InfoGraphData> getNewHolder(final InfoGraphData data) {
		// Fallback returned when instantiation throws: it fills nothing, builds a null view and
		// rejects every view.
		ViewHolder<InfoGraphData> holder = new ViewHolder<InfoGraphData>() {
			@Override
			public void setViewData(InfoGraphData data, View view, LayoutInflater inflater) {}
			@Override
			public View getView(LayoutInflater inflater, ViewGroup parentView) {return null;}
			@Override
			public boolean isCorrectView(View view) {return false;}
		};
		try {
			String type = data.getType();
			Class<? extends ViewHolder<InfoGraphData>> holderClass = holderMap.get(type);
			holder = holderClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return holder;
	}
	
	public WorkReportAdapter(Context context, int resource) {
		super(context, resource);
		// The same inflater is passed to every holder for building and filling views.
		inflater = LayoutInflater.from(context);
	}

}
