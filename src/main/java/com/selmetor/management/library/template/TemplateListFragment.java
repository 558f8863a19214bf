/*
 * Shows the user's templates as cards in a scrolling grid and handles the card actions delete,
 * undo delete and use. Template data arrives from the hosting activity through updateItem, which
 * fills the adapter. The adapter's change notifications and the delayed redraw both lead to
 * updateGridItems, which asks the grid map to lay itself out again. Setup follows the lifecycle:
 * onAttach creates the adapter and subscribes to the activity, onActivityCreated registers the
 * adapter observer and builds the grid map, and onResume registers a receiver for template-use
 * progress broadcasts. Delete and undo only change the sync status, and TemplateDeleteItemService
 * performs the actual removal.
 */
package com.selmetor.management.library.template;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.Toast;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.HomeMultipane;
import com.selmetor.management.library.NavigationDrawerFragment;
import com.selmetor.management.library.R;
import com.selmetor.management.library.TopLevelData;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.CardActionObserver;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.util.ArrayList;

public class TemplateListFragment extends Fragment implements
		ActivityDataObserver<TopLevelData>,
		AdapterView.OnItemClickListener, CardActionObserver<Template> {
	private static final String VIEW_NAME = "Project List View";

	/**
	 * Bundle key for the grid map's data end index. It is saved in onSaveInstanceState and read
	 * back in onActivityCreated.
	 */
	private static final String KEY_DATA_END = "dataEnd";
	/**
	 * Created in onAttach, so it already exists when onActivityCreated registers an observer on it
	 * and hands it to the grid map.
	 */
	private TemplateCardListAdapter adapter;
		
	private GridLayout grid;
	private VerticalObservableScrollView scrollView;
	
	private TemplateVerticalScrollableGridMap viewMap;
	
	/**
	 * updateItem and doGridChecks use this caller to request a later updateGridItems call instead
	 * of redrawing at once.
	 */
	private DelayedFunctionCaller drawRequestCaller = new DelayedFunctionCaller(200) {

		@Override
		public void runOp() {
			updateGridItems();
		}
		
	};
	
	private DataSetObserver gridDataObserver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.templatelist_layout, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		Application application = getActivity().getApplication();
		((SelmetorApplication)application).sendScreenView(VIEW_NAME);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.projectlist_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupProjectListObserver();
		View view = getView();
		
		this.scrollView = (VerticalObservableScrollView) view.findViewById(R.id.templateDetailsScroll);
		grid = (GridLayout) view.findViewById(R.id.templateListGrid);
		// The grid map is built here because the scroll view and the grid only exist once the
		// layout has been inflated.
		viewMap = new TemplateVerticalScrollableGridMap(scrollView,grid);
		viewMap.setAdapter(adapter);
		
		if (savedInstanceState != null) {
			// When restoring, the saved end index is read back, with
			// VerticalScrollableViewMap.DEF_WIN_SIZE used if the key is absent.
			short dataEndIndex = savedInstanceState.getShort(KEY_DATA_END,VerticalScrollableViewMap.DEF_WIN_SIZE);
			viewMap.setDataEndIndex(dataEndIndex);
		}
		
	}


	/**
	 * Counterpart of attachingObserver, called from onDetach. A host that is not an
	 * ActivityDataSubject is left alone.
	 */
	public void detachObservers() {
		FragmentActivity activity = getActivity();
		if (activity instanceof ActivityDataSubject<?>) {
			@SuppressWarnings("unchecked")
			ActivityDataSubject<TopLevelData> topActivity = ((ActivityDataSubject<TopLevelData>)activity);
			topActivity.detach(this);
		}
	}

	/**
	 * Registers a fresh observer each time the activity is created, and onDestroyView unregisters
	 * it. The two calls must stay paired, or observers pile up on the adapter.
	 */
	public void setupProjectListObserver() {
		
				
		gridDataObserver = new DataSetObserver() {

			@Override
			public void onChanged() {
				updateGridItems();
			}

		};

		adapter.registerDataSetObserver(gridDataObserver);
	}
	
	
	public void attachingObserver() {
		Activity activity = getActivity();
		if (activity instanceof ActivityDataSubject<?>) {
			@SuppressWarnings("unchecked")
			ActivityDataSubject<TopLevelData> topActivity = ((ActivityDataSubject<TopLevelData>)activity);
			topActivity.attach(this);
		}		
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
	}
	
	protected void updateGridItems() {
		
		viewMap.updateLayout();
		
	}

	/**
	 * Returns the adapter's item count and shows the scroll view only when that count is non-zero.
	 * With no adapter it returns 0. With no view yet it schedules a later redraw and returns 0, so
	 * onPreUpdateGrid reports false and the map skips this update.
	 */
	public int doGridChecks() {
		int ret = 0;
		if (adapter == null) return 0;
		
		View view = getView();
		if (view == null) {
			drawRequestCaller.requestOperation();			
		}
		else {
			ret = adapter.getCount();
			
			if (ret == 0) {
				scrollView.setVisibility(View.GONE);				
			}
			else {				
				scrollView.setVisibility(View.VISIBLE);
			}			
		}
		return ret;
	}
	
	/**
	 * Turns a card click into an onItemClick call with no parent, position 0 and the card's row
	 * id, so grid cards and adapter clicks share one handler.
	 */
	public View.OnClickListener getItemClickListener(final long itemId, final View v) {
		
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onItemClick(null, v, 0, itemId);
			}

		};
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putShort(KEY_DATA_END, viewMap.getDataEndIndex());
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter.unregisterDataSetObserver(gridDataObserver);		
	}
	
	public class TemplateVerticalScrollableGridMap extends VerticalScrollableViewMap<Long> {
		
		public TemplateVerticalScrollableGridMap(
				VerticalObservableScrollView scrollView, GridLayout grid) {
			super(scrollView, grid);
		}
		
		@Override
		public View.OnClickListener getOnClickListener(View view, Long rowId) {
			return getItemClickListener(rowId, view);
		}

		@Override
		public boolean onPreUpdateGrid() {
			// Runs before each grid update. A count of zero, which includes the case where the
			// view is not yet created, cancels the update.
			int count = doGridChecks();	
			return count != 0;
		}	
		

	}

	@Override
	public void updateItem(TopLevelData item) {
		// Called by the activity subject with new top-level data. The templates are added to the
		// adapter and a delayed redraw is requested.
		adapter.addAll(item.getTemplates());
		drawRequestCaller.requestOperation();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		adapter = new TemplateCardListAdapter(getActivity(),this);
		attachingObserver();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		detachObservers();
	}

	@Override
	public void deletedItem(Template template) {
		// A template never synced ("new") becomes "just_delete", so the delete service drops its
		// row. Any other status becomes "marked_for_deletion", which the service first turns into
		// "delete". The row is updated in the background, keyed by server id.
		String syncStatus = template.getSyncStatus();
		boolean justDelete = "new".equals(syncStatus);
		template.setSyncStatus(justDelete ? "just_delete" : "marked_for_deletion");
		String where = BaseCursorUtil.getWhereEqualToString("template_serverId", template.getTemplateId());
		Context appContext = SelmetorApplication.getContext();
		ContentResolver resolver = appContext.getContentResolver();
		TemplateCursorUtil.getInstance().updateItemInBackground(resolver, template, where);				
	}
	
	@Override
	public void affirmativeAction(Template template) {
		Context appContext = SelmetorApplication.getContext();
		// Asks TemplateUnmarshall to use this one template. The request is tagged with the
		// templateused action, so replies reach the receiver registered in onResume.
		Intent intent = new Intent(appContext,TemplateUnmarshall.class);
		ArrayList<String> templateIds = new ArrayList<>(1);
		templateIds.add(template.getTemplateId());
		intent.putStringArrayListExtra("com.selmetor.management.library.resourceIds", templateIds);
		intent.putExtra("com.selmetor.management.library.actionType", "com.selmetor.management.library.templateused");
		appContext.startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter statusIntentFilter = new IntentFilter("com.selmetor.management.library.templateused");
		
		// Registered only while resumed and unregistered in onPause, so broadcasts that arrive
		// while paused are missed.
		receiver = new TemplateBroadcastReceiver();
        getActivity().registerReceiver(receiver,statusIntentFilter);
	}
	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}
	private TemplateBroadcastReceiver receiver;
	
	public class TemplateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state extra counts as 11, the finish state. State 11 with a true result
			// switches the activity to the projects view, and state 12, the start notice, shows a
			// toast. These codes match the ones TemplateMarshall broadcasts before and after its
			// work.
			int state_code = intent.getIntExtra("com.selmetor.management.library.template_state", 11);
			switch (state_code) {
			case 11:				
				boolean isDone = intent.getBooleanExtra("com.selmetor.management.library.resultCode", false);
				if (isDone) {
					HomeMultipane activity = (HomeMultipane) getActivity();
					activity.setSelectedPosition(NavigationDrawerFragment.NavigatorSelection.ViewProjects.ordinal());
					activity.requestReplacement();
				}
				break;
				
			case 12:
				Toast toast = Toast.makeText(SelmetorApplication.getContext(),"Creating Project",Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0, 0);
				toast.show();
				break;
			}
		}
		
		
	}

	@Override
	public void undoDeleteItem(Template item) {	
		// Reverses deletedItem: "just_delete" goes back to "new", and any other status, such as
		// "marked_for_deletion", becomes "update". For example, new → just_delete → new makes a
		// round trip, while a synced template comes back as "update".
		String syncStatus = item.getSyncStatus();
		String newValue = syncStatus.equals("just_delete") ? 
				"new" : "update";
		item.setSyncStatus(newValue);
		String where = BaseCursorUtil.getWhereEqualToString("template_serverId", item.getTemplateId());
		Context appContext = SelmetorApplication.getContext();
		ContentResolver resolver = appContext.getContentResolver();
		TemplateCursorUtil.getInstance().updateItemInBackground(resolver, item, where);		
		
	}

	
}
