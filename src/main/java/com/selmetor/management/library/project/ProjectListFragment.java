/*
 * Shows the user's projects as a grid of cards inside a vertical scroll view, or an empty-state
 * panel when there are none. Tapping a card opens the project screen, and the new buttons open the
 * project editor. On attach it creates a ProjectListAdapter and registers with the host activity
 * when that activity is an ActivityDataSubject, so each TopLevelData delivery refills the adapter
 * and schedules a grid redraw. onActivityCreated wires a DataSetObserver to the adapter and builds
 * the inner grid map. Before each layout pass, the map removes cards whose ids the adapter no
 * longer lists and toggles the empty state. The map's data end index is saved and restored across
 * instance state.
 */
package com.selmetor.management.library.project;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;

import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.TopLevelData;
import com.selmetor.management.library.util.DelayedFunctionCaller;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ProjectListFragment extends Fragment implements ActivityDataObserver<TopLevelData>,
															AdapterView.OnItemClickListener{

	/**
	 * Bundle key for the grid map's data end index, written as a short in onSaveInstanceState and
	 * read back in onActivityCreated.
	 */
	private static final String  KEY_DATA_END   = "dataEnd";
	/**
	 * Screen name reported through sendScreenView each time the fragment is created.
	 */
	private static final String VIEW_NAME            = "Project List View";

	private ProjectListAdapter adapter;
	private VerticalObservableScrollView scrollView;
	private GridLayout grid;
	private View emptyList;
	private View newButton;
	private View emptyIcon;

	/**
	 * runOp redraws the grid, reached through requestOperation with the delay of 200 given here;
	 * updateItem and doGridChecks use it when a redraw should not run at once.
	 */
	private DelayedFunctionCaller  drawRequestCaller   = new DelayedFunctionCaller(200){
		@Override
		public void runOp() {
			updateGridItems();
		}
	};
	/**
	 * Kept in a field so onDestroyView can unregister the same instance that
	 * setupProjectListObserver registered.
	 */
	private DataSetObserver gridDataObserver;
	private ProjectsVerticalScrollableGridMap viewMap;

	/**
	 * 	Create the views if it is needed
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		return inflater.inflate(R.layout.projectlist_layout, null);
	}

	/**
	 * 	Stores variables or other things that are used across the views
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called, which adds the menu holding the
		// new-project item.
		this.setHasOptionsMenu(true);
		Application application = getActivity().getApplication();
		((SelmetorApplication)application).sendScreenView(VIEW_NAME);
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ){
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.projectlist_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		// Only project_new is handled here; any other item goes to the base class.
		if(item.getItemId() == R.id.project_new)
			return invokeNewProjectActivity();
		else{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns true so onOptionsItemSelected reports the item as consumed.
	 */
	public boolean invokeNewProjectActivity(){
		Intent newProjectIntent = new Intent(getActivity(), ProjectEditorTabbedActivity.class);
		this.startActivity(newProjectIntent);
		return true;
	}

	/**
	 * 	Saves references to views and sets the default values of said views if neccessary.
	 * 	May need to handle listeners here.
	 */
	@Override
	public void onActivityCreated( Bundle savedInstanceState ){
		super.onActivityCreated(savedInstanceState);
		// Must run after onAttach has created the adapter, since it registers on it; from then on
		// every adapter change redraws the grid.
		setupProjectListObserver();

		View fragmentView = getView();
		scrollView = (VerticalObservableScrollView) fragmentView.findViewById(R.id.projectDetailsScroll);
		emptyList = fragmentView.findViewById(R.id.projectListEmpty);
		emptyIcon = fragmentView.findViewById(R.id.buttonNewProjectWhenEmpty);
		grid = (GridLayout) fragmentView.findViewById(R.id.projectListGrid);
		// Built only once the scroll view and grid are found, and handed the adapter at once so it
		// can read item ids.
		viewMap = new ProjectsVerticalScrollableGridMap(scrollView, grid);
		viewMap.setAdapter(adapter);
		// With no bundle (first creation) the map keeps its default end index; after recreation
		// the saved value is restored, or DEF_WIN_SIZE if the key is absent.
		if(savedInstanceState != null){
			short prevDataEnd = savedInstanceState.getShort(KEY_DATA_END, VerticalScrollableViewMap.DEF_WIN_SIZE);
			viewMap.setDataEndIndex(prevDataEnd);
		}

		newButton = fragmentView.findViewById(R.id.buttonNewProject);
	}

	@Override
	public void onPause(){
		super.onPause();

	}

	/**
	 * Counterpart of attachingObserver, called from onDetach; does nothing when the activity is
	 * not an ActivityDataSubject.
	 */
	public void detachObservers(){
		FragmentActivity activity = getActivity();
		if(activity instanceof ActivityDataSubject){
			ActivityDataSubject<TopLevelData> activityDataSubject = (ActivityDataSubject<TopLevelData>) activity;
			activityDataSubject.detach(this);
		}
	}

	public void setupProjectListObserver(){

		gridDataObserver = new DataSetObserver() {
			@Override
			public void onChanged(){
				updateGridItems();
			}
		};
		adapter.registerDataSetObserver(gridDataObserver);
	}

	/**
	 * 	Final primer for UI, meant to set any more UI states that needed
	 * 	to be set after everything has already been loaded and ready.
	 */
	@Override
	public void onResume(){
		super.onResume();
		// The number passed to each listener is sent with the analytics event: 2 for the regular
		// new button, 1 for the empty-state icon, so the two clicks can be told apart.
		View.OnClickListener listener = getNewProjectButtonListener(2);
		if(newButton != null)
			newButton.setOnClickListener(listener);

		if(emptyIcon != null)
			emptyIcon.setOnClickListener(getNewProjectButtonListener(1));
	}

	/**
	 * Called from onAttach after the adapter exists, so updateItem can write into it as soon as
	 * the activity pushes data.
	 */
	public void attachingObserver(){
		Activity activity = getActivity();
		if(activity instanceof ActivityDataSubject){
			ActivityDataSubject<TopLevelData> activityDataSubject = (ActivityDataSubject<TopLevelData>) activity;
			activityDataSubject.attach(this);
		}
	}

	public View.OnClickListener getNewProjectButtonListener( final long value ){
		return new View.OnClickListener() {
			@Override
			public void onClick( View v ){
				SelmetorApplication.sendEvent(ProjectListFragment.this,
											"Project",
											"ProjectNew",
											"New Project Clicked",
											value);
				invokeNewProjectActivity();
			}
		};
	}

	/**
	 * itemPos carries the project's local id rather than a position: getItemClickListener passes
	 * the card's item id here, and it goes into the intent as proj_local_id.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long itemPos){

		Intent openProject = new Intent( getActivity(), ProjectActivity.class );
		openProject.putExtra("proj_local_id", itemPos);
		startActivity( openProject );
	}

	/**
	 * Reached both directly from the adapter observer and later through drawRequestCaller.
	 */
	protected void updateGridItems(){
		viewMap.updateLayout();

	}

	/**
	 * Returns the adapter's item count and shows either the scroll view with the new button or the
	 * empty panel. With no adapter it returns 0 without touching views. If the fragment view does
	 * not exist yet, it schedules a redraw and also returns 0. Example: 3 projects make the grid
	 * and button visible, hide the empty panel and return 3.
	 */
	public int doGridChecks(){

		int itemCount = 0;
		if(adapter == null ) return itemCount;

		View fragView = getView();
		if(fragView == null ){
			drawRequestCaller.requestOperation();
			return itemCount;
		}

		itemCount = adapter.getCount();
		if( itemCount == 0 ){
			scrollView.setVisibility(View.GONE);
			newButton.setVisibility(View.GONE);
			emptyList.setVisibility(View.VISIBLE);
		}
		else{
			newButton.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
			emptyList.setVisibility(View.GONE);
		}

		return itemCount;
	}

	/**
	 * Click listener the grid map attaches to each card: it logs an event, then calls onItemClick
	 * with the card's id, passing a null AdapterView and position 0 because onItemClick reads
	 * neither.
	 */
	public View.OnClickListener getItemClickListener( final long itemId, final View newConvertView ){
		return new View.OnClickListener() {
			@Override
			public void onClick( View view ){
				SelmetorApplication.sendEvent(ProjectListFragment.this, "Project", "ProjectItemClicked", "Clicked Project");
				ProjectListFragment.this.onItemClick(null, newConvertView, 0, itemId);
			}
		};
	}

	@Override
	public void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState(outState);

		// Written as a short to match the getShort read in onActivityCreated.
		outState.putShort(KEY_DATA_END, viewMap.getDataEndIndex());
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Stops the adapter from redrawing a view that no longer exists.
		adapter.unregisterDataSetObserver(gridDataObserver);
	}

	@Override
	public void updateItem(TopLevelData item){
		// The adapter's projects are replaced by the delivered ones; the grid drops cards of
		// projects no longer delivered.
		adapter.addAll(item.getProjects());
		// Scheduled rather than run directly; if the view is still missing when it runs,
		// doGridChecks requests it again.
		drawRequestCaller.requestOperation();
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		// A fresh adapter is created on each attach, before attachingObserver, because updateItem
		// writes into it as soon as the activity delivers data.
		adapter = new ProjectListAdapter(getActivity());
		attachingObserver();
	}

	@Override
	public void onDetach(){
		super.onDetach();
		detachObservers();
	}

	/**
	 * Grid map keyed by project id; each card's click listener comes from the fragment's
	 * getItemClickListener.
	 */
	public class ProjectsVerticalScrollableGridMap extends VerticalScrollableViewMap<Long>{

		public ProjectsVerticalScrollableGridMap(VerticalObservableScrollView scrollView, GridLayout mainViewContainer){
			super(scrollView, mainViewContainer);
		}

		@Override
		public View.OnClickListener getOnClickListener( View newConvertView, Long objectId ){
			return getItemClickListener(objectId, newConvertView);
		}

		@Override
		public boolean onPreUpdateGrid(){
			// Cards of projects no longer listed (deleted for good, quit) leave the grid.
			Set<Long> listed = new HashSet<>();
			// Collects the adapter's current ids so each card below needs only a set lookup.
			for(int i = 0; i < ProjectListFragment.this.adapter.getCount(); i++){
				listed.add(ProjectListFragment.this.adapter.getItemId(i));
			}
			// viewMap is the fragment field holding this same map; a copy of its keys is iterated
			// so removeItem can change the map during the loop.
			for(Long id : new ArrayList<>(viewMap.keySet())){
				if(!listed.contains(id)){
					removeItem(id);
				}
			}

			// True only when the adapter has at least one item; with zero, doGridChecks has
			// already shown the empty panel.
			int itemCount = doGridChecks();
			return itemCount != 0;
		}
	}
}
