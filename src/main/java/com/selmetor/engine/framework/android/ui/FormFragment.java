/*
 * Step fragment that lays out form components in a scrollable grid. The adapter and its observer
 * are created in onAttach, and the grid map is connected to them in onActivityCreated. The
 * components and context given earlier through setters are passed to the adapter at that point.
 * Redraws go through a delayed caller, requested on resume and on every data change, and it
 * updates the layout only when the adapter has data.
 */
package com.selmetor.engine.framework.android.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.util.ArrayList;
import java.util.Map;

public class FormFragment extends StepFragment 
{
	private VerticalObservableScrollView scrollView;
	private GridLayout grid;
	

	private FormComponentAdapter adapter;
	private DataSetObserver observer;
	private FormVerticalScrollableGridMap viewMap;
	
	private DelayedFunctionCaller drawRequestCaller =  new DelayedFunctionCaller(200)
	{
		@Override
		public void runOp() 
		{
			updateGridItems();			
		}
	};

	
	private ArrayList<FormComponent> components;

	
	private Context selmetorContext;
	
	/**
	 * Must be called before onActivityCreated, because that is when the list is passed to the
	 * adapter.
	 */
	public void setComponents(ArrayList<FormComponent> components) {
		this.components = components;
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.form, container, false);
		
		scrollView = (VerticalObservableScrollView)view.findViewById(R.id.form_grid_scroll);
		grid = (GridLayout)view.findViewById(R.id.form_grid);
		
		return view;
	}

	
	public void onActivityCreated(Bundle savedInstanceState) 
	{	
		super.onActivityCreated(savedInstanceState);
		
		viewMap = new FormVerticalScrollableGridMap(scrollView, grid);
		viewMap.setAdapter(adapter);
		viewMap.setDataEndIndex((short)25);
		
		adapter.setData(components);
		adapter.setSelmetorContext(selmetorContext);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		drawRequestCaller.requestOperation();
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
 		// Created here because onAttach runs before onActivityCreated, so the adapter already
 		// exists when it is given to the grid map. The step identifier is fixed at this point.
 		adapter = new FormComponentAdapter(activity, R.id.form_component_label, getStepIdentifier());
 		

 		observer = new DataSetObserver()
 		{
 			@Override 
 			public void onChanged()
 			{
 				super.onChanged();
 				drawRequestCaller.requestOperation(200);
 			}

 		};
 		
		adapter.registerDataSetObserver(observer);

	}
	
	
	 public void onDetach ()
	 {
		 super.onDetach();
		 // Pairs with the registration in onAttach, so a detached fragment stops queuing redraws.
		 adapter.unregisterDataSetObserver(observer);
	 }

	 
	private void updateGridItems() 
	{
		// Data stays null when setComponents was never called, and in that case no layout is done.
		if(adapter.getData() != null)
		{
			viewMap.updateLayout();
		}
	}

	public void setData(Map<String, String> data) {
		dataMap = data;
	}

	public class FormVerticalScrollableGridMap extends VerticalScrollableViewMap<String>
	{
		public FormVerticalScrollableGridMap( VerticalObservableScrollView view, GridLayout grid)
		{
			super(view, grid);
		}
		
	}

	/**
	 * Like setComponents, this only reaches the adapter if called before onActivityCreated.
	 */
	public void setSelmetorContext(Context context) {
		this.selmetorContext = context;
		
	}
}
