/*
 * Shows a feed as a scrollable grid of form components and starts a work flow when an item is
 * tapped. onAttach creates the adapter and registers an observer, and onCreateView finds the
 * scroll view and the grid. onActivityCreated wires these into a grid map and fills the adapter
 * with five numbered copies of each prototype component. Adapter changes and onResume ask a
 * delayed caller for a redraw, which updates the grid layout once the adapter has data. The
 * prototypes, the data map and the feed item action must be set before onActivityCreated.
 */
package com.selmetor.engine.framework.android.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.flow.FlowInvocationManager;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.management.library.work.AssignmentLoaderInvoker;
import com.selmetor.management.library.work.WorkCursorUtil;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedFragment extends StepFragment {

	private VerticalObservableScrollView scrollView;
	private GridLayout grid;
	private FeedVerticalScrollableGridMap viewMap;
	
	private Context selmetorContext;
	private FormComponentAdapter adapter;
	
	private String feedItemAction;
	private String dataString;
	
	private ArrayList<FormComponent> gridSubComponents;
	
	/**
	 * Starts the flow named by the feed item action, {"action":"invokeWorkFlow","param":<workId>},
	 * the way the work list does: its assignment is loaded and handed to FlowInvocationManager.
	 */
	private void invokeFlow(String id) {
		// A parse failure, a different action name or a missing param leaves workId empty, and
		// then nothing happens.
		String workId = null;
		try {
			Map<?, ?> action = new ObjectMapper().readValue(feedItemAction, HashMap.class);
			if ("invokeWorkFlow".equals(action.get("action"))) {
				workId = (String) action.get("param");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(workId)) {
			return;
		}
		Activity activity = getActivity();
		WorkCursorUtil workUtil = WorkCursorUtil.getInstance();
		Cursor cursor = activity.getContentResolver().query(workUtil.getDefaultContentUri(), null,
				"work_serverId=?", new String[] { workId }, null);
		// The first stored work whose server id matches is used; with no match the method returns.
		Work[] works = workUtil.extractArrayFromCursor(cursor);
		if (cursor != null) {
			cursor.close();
		}
		if (works.length == 0) {
			return;
		}
		FlowInvocationManager manager = new FlowInvocationManager(activity, FEED_FLOW_REQUEST);
		manager.setItemClicked(true);
		manager.setWork(works[0]);
		// The loader is restarted under FEED_FLOW_REQUEST, which replaces any earlier load with
		// that id, and forceLoad starts it. The host activity must be a FragmentActivity.
		Bundle bundle = new Bundle();
		bundle.putString(AssignmentLoaderInvoker.SEL_WORK_ID, workId);
		((FragmentActivity) activity).getSupportLoaderManager()
				.restartLoader(FEED_FLOW_REQUEST, bundle, new AssignmentLoaderInvoker(manager)).forceLoad();
	}

	/**
	 * Used both as the request code given to FlowInvocationManager and as the loader id.
	 */
	private static final int FEED_FLOW_REQUEST = 7011;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feed, container, false);
		scrollView = (VerticalObservableScrollView) view.findViewById(R.id.feed_grid_scroll);
		grid = (GridLayout) view.findViewById(R.id.feed_grid);
		return view;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewMap = new FeedVerticalScrollableGridMap(scrollView, grid);
		viewMap.setAdapter(adapter);
		viewMap.setDataEndIndex((short) 25);
		
		ArrayList<FormComponent> components = new ArrayList<FormComponent>();
		// Five copies of every prototype are made. With prototypes title and image, the ids become
		// title.0, image.0, title.1 and so on up to image.4, ten components in all, and each
		// shares this step's data map.
		for(int i = 0; i < 5; i++) {
			for(FormComponent protoType : gridSubComponents) {
				try {
					// Copies are made by reflection, so each prototype class needs an accessible
					// no-argument constructor. A prototype that fails is logged and left out of
					// that round.
					FormComponent formComponent = protoType.getClass().newInstance();
					formComponent.copyFrom(protoType);
					formComponent.setId(protoType.getId() + "." + i);
					formComponent.setData(dataMap);
					components.add(formComponent);
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		adapter.setData(components);
		
		adapter.setSelmetorContext(selmetorContext);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		drawRequestCaller.requestOperation();
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The adapter lives from attach until detach. The observer is removed in onDetach, so a
		// detached fragment gets no redraw requests.
		adapter = new FormComponentAdapter(activity, R.id.form_component_label,
				getStepIdentifier());
		adapter.registerDataSetObserver(observer);
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		adapter.unregisterDataSetObserver(observer);
	}

	public void setSelmetorContext(Context context) {
		
		this.selmetorContext = context;
	}

	public class FeedVerticalScrollableGridMap extends VerticalScrollableViewMap<String> {
		
		public FeedVerticalScrollableGridMap(VerticalObservableScrollView view,
				GridLayout grid) {
			super(view, grid);
		}

		/**
		 * Every grid item gets a listener that passes its item id to invokeFlow, which starts the
		 * flow named by this fragment's feed item action.
		 */
		@Override
		public View.OnClickListener getOnClickListener(View clickedView, String itemId) {
			final String id = itemId;
			return new View.OnClickListener() {

				@Override
				public void onClick(View clicked) {
					invokeFlow(id);
				}
			};
		}	
	
	};

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			// Each adapter data change asks the delayed caller for a redraw instead of laying the
			// grid out at once.
			drawRequestCaller.requestOperation(200);
		}
	};
	
	private DelayedFunctionCaller drawRequestCaller = new DelayedFunctionCaller(200) {

		@Override
		public void runOp() {
			updateGridItems();
		}
	};
	
	public void setGridSubComponents(ArrayList<FormComponent> components) {
		this.gridSubComponents = components;
		
		
	}

	public void setDataString(String dataString) {
		
		this.dataString = dataString;
		
	}

	public void setFeedItemAction(String feedItemAction) {
		this.feedItemAction = feedItemAction;
		
	}
	

	
	private void updateGridItems() {
		// Skips the layout until the adapter has been given data.
		if (adapter.getData() != null) {
			viewMap.updateLayout();	
		} 
	}
	
	public void setData(Map<String, String> data) {
		dataMap = data;
	}
	
}
