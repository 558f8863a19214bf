/*
 * Shows a project's work items as cards in a grid, with a title bar that sticks to the top and a
 * drawer of add buttons. The hosting ProjectActivity sends ProjectDetailsData through updateItem.
 * This fragment attaches to it in onResume and detaches in onPause. updateItem stores the project
 * and calls refreshData, which works out edit rights and starts or restarts the work loader.
 * onLoadFinished fills WorkListAdapter, and updateGridItems matches the grid cells to the adapter
 * by item id. A ContentObserver reruns refreshData when work rows change, and a card click starts
 * a second loader that fetches the work's assignment for the FlowInvocationManager.
 */
package com.selmetor.management.library.work;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.ImageFullscreen;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.flow.FlowInvocationManager;
import com.selmetor.management.library.project.CardListAdapter;
import com.selmetor.management.library.project.ProjectActivity;
import com.selmetor.management.library.project.ProjectDetailsData;
import com.selmetor.management.library.project.ProjectPermissions;
import com.selmetor.management.library.steps.StepListActivity;
import com.selmetor.views.InformationClickListener;
import com.selmetor.views.ScrollviewCallbacks;
import com.selmetor.views.VerticalObservableScrollView;

import java.util.HashMap;

public class WorkListFragment extends Fragment implements ScrollviewCallbacks, ActivityDataObserver<ProjectDetailsData>, LoaderManager.LoaderCallbacks<Work[]>{
	/**
	 * The two ids let the assignment loader and the work list loader live side by side in the same
	 * LoaderManager.
	 */
	private static final int ASSIGNMENT_LOADER_ID = 1306;
	private static final int LOADER_ID = 7233;

	private static final String VIEW_NAME = "Work List View";

	private WorkListAdapter adapter;

	protected final ProjectPermissions permissions = new ProjectPermissions();

	private LoaderManager.LoaderCallbacks<Assignment> assignmentLoaderHandler;

	/**
	 * Stays null until updateItem or setProject sets it; onCreateLoader, refreshData and
	 * onPrepareOptionsMenu each check for null.
	 */
	private Project project;
	private long projectId;

	private GridLayout grid;
	private TextView subHeader;
	private View sticky;
	private View placeHolder;
    private VerticalObservableScrollView scrollView;
    /**
     * Maps an adapter item id to the card view that is now in the grid; each updateGridItems pass
     * replaces it with a map of only the ids still listed.
     */
    private HashMap<Long, View> viewMap = new HashMap<Long, View>();
    /**
     * Flipped by expandDrawer; true while the notebook and flow add buttons are shown.
     */
    private boolean expanded;

	private View project_fab_add;
	private View project_fab_addFlow;
	private View project_fab_addnotebook;
	private TextView updatedDateView;

	private ContentObserver observer;

	/**
	 * Set by refreshData from the project's admin rights; it controls the add button, the new-work
	 * menu item and the adapter's manage mode.
	 */
	private boolean canEdit = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a ProjectActivity, or this cast throws.
		projectId = ((ProjectActivity) getActivity()).getLocalProjectId();

		adapter = new WorkListAdapter(getActivity());
		adapter.setProjectId(projectId);
		// Any change in the adapter rebuilds the grid, and onLoadFinished also calls
		// updateGridItems directly.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateGridItems();
			}
		}); 
		// The handler brings onChange to the main thread, where refreshData touches views and the
		// LoaderManager.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				refreshData();
			}
		};
		ContentResolver contentResolver = getActivity().getContentResolver();
		// Passing true for notifyForDescendants means changes to single work URIs under
		// CONTENT_URI also cause a refresh; onDestroyView unregisters the observer.
		contentResolver.registerContentObserver(WorkContentProvider.CONTENT_URI, true, observer);
	}

	@Override
	public void onResume() {
		super.onResume();

		View view = getView();
		// The views are looked up here, not in onCreateView, so grid, subHeader, sticky and
		// scrollView are only set after the first resume; updateGridItems and onScrollChanged
		// depend on them.
		grid = (GridLayout)view.findViewById(R.id.workItemsGrid);
		subHeader = (TextView)view.findViewById(R.id.work_list_flow_title_stat);
		sticky = view.findViewById(R.id.project_title_bar_cont_sticky_ref);
		placeHolder = view.findViewById(R.id.projectDetailsStickySpace);
		scrollView = (VerticalObservableScrollView)view.findViewById(R.id.workDetailsScrollView);
		scrollView.setCallbacks(this);
        // Places the sticky bar again after each layout pass, so it is in the right place before
        // the user scrolls at all.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onScrollChanged();
                    }
                });

		ActivityDataSubject<ProjectDetailsData> projActivity = (ActivityDataSubject<ProjectDetailsData>)getActivity();
		// Pairs with detach in onPause.
		projActivity.attach(this);

		// Needs the add button fields that onCreateView sets only when it gets a container.
		setupAddDrawer();		
	}	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();

		ActivityDataSubject<ProjectDetailsData> projectActivity = (ActivityDataSubject<ProjectDetailsData>)getActivity();
		projectActivity.detach(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onActivityCreated.
		getActivity().getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		((SelmetorApplication)getActivity().getApplication()).sendScreenView(VIEW_NAME);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.worklist_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {		
		View view = null;
		// Without a container, the default Fragment view is returned and the add button and date
		// fields stay unset.
		if(containerView == null){
			view = super.onCreateView(inflater, containerView, savedInstanceState);
		} else {
			view = inflater.inflate(R.layout.worklist_layout, null);			

			project_fab_add = view.findViewById(R.id.project_fab_add);
			project_fab_addFlow = view.findViewById(R.id.project_fab_addflow);
			project_fab_addnotebook = view.findViewById(R.id.project_fab_addnotebook);						
			updatedDateView = (TextView)view.findViewById(R.id.project_last_updated);

			View workListInfo = view.findViewById(R.id.work_list_flow_title_info);
			workListInfo.setOnClickListener(new InformationClickListener(getActivity(), R.string.lbl_workflows, R.drawable.ic_action_briefcase, R.string.desc_workflow));
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean handled;

		if (item.getItemId() == R.id.work_new) {
			launchActivityForNewWork();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void launchActivityForNewWork(){
		Intent intent = new Intent(getActivity(), StepListActivity.class);
		// Sends project.getProjectId(), the same id the work query filters on, not the local
		// projectId; the new flow starts as type plain.
		intent.putExtra("work_projectId", project.getProjectId());
		intent.putExtra("work_flowtype", "plain");
		startActivity(intent);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		// Until project data arrives the menu stays as inflated; after that the new-work item
		// shows only when canEdit is true.
		if(project == null)
			super.onPrepareOptionsMenu(menu);
		else {
			MenuItem item = menu.findItem(R.id.work_new);
			if(item != null) item.setVisible(canEdit);

			super.onPrepareOptionsMenu(menu);
		}
	}

	public Loader<Work[]> onCreateLoader(int loaderId, Bundle args) {
		// The selection keeps the current project's works and leaves out the three deletion
		// statuses; args is not used, and both refreshData calls pass null.
		String where = "work_projectId='"+(project == null?"":project.getProjectId())+"' AND work_status NOT IN ('just_delete', 'delete', 'marked_for_deletion')";
		WorkArrayDataLoader loader = new WorkArrayDataLoader(getActivity());
		loader.setWhere(where);
		return loader;
	}

	public void onLoadFinished(Loader<Work[]> loader, Work[] workItems) {
		// Wraps each Work in WorkPreviewData, the type the adapter holds; no assignment list is
		// set on these wrappers here.
		WorkPreviewData[] data = new WorkPreviewData[workItems.length];
		int index = 0;
		for(Work work : workItems){
			data[index++] = new WorkPreviewData(work);
		}
		adapter.addAll(data);
		adapter.setCanManage(canEdit);

		updateGridItems();		
	}

	/**
	 * Views are cached per item id in viewMap, so a work item keeps its grid cell across
	 * refreshes. Only new ids are inserted, always at position 0, so newly seen items appear
	 * first. Cards of works the adapter no longer holds (deleted for good, no longer listed) leave
	 * the grid.
	 */
	protected void updateGridItems() {
		final int count = adapter.getCount();
		// The first pass keeps the cached views whose ids the adapter still lists; whatever is
		// left in viewMap belongs to works that are no longer listed and is removed from the grid.
		HashMap<Long, View> listed = new HashMap<Long, View>();
		for(int i = 0; i < count; i ++){
			long itemId = adapter.getItemId(i);
			if(viewMap.containsKey(itemId)){
				listed.put(itemId, viewMap.remove(itemId));
			}
		}
		for(View gone : viewMap.values()){
			grid.removeView(gone);
		}
		viewMap = listed;
		if(count == 0){
			grid.setVisibility(View.INVISIBLE);
			subHeader.setText(getMessageText(count));
		}else{
			grid.setVisibility(View.VISIBLE);
			subHeader.setText(getMessageText(count));

			int width = grid.getWidth();
			// Each card gets one column's width: a grid 1080 px wide with 3 columns gives 360 px
			// per card.
			int adjusted = width/grid.getColumnCount();
			
			int insertAt = 0;			
			int childCount = grid.getChildCount();
			// An empty grid means any cached views are no longer attached
			if(childCount <= insertAt)
				viewMap.clear();
			
			for(int i = 0; i < count; i ++){
				long itemId = adapter.getItemId(i);

				final Work item = ((WorkPreviewData)adapter.getItem(i)).getWork();

				final View convertView = viewMap.get(itemId);
				// The cached view, if any, goes to the adapter for reuse; when there is none,
				// convertView is null and the adapter builds a new card.
				View newConvertView = adapter.getView(i, convertView, grid);
				
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				final int rowSpanForView = adapter.getRowSpanForView(newConvertView);
				// The card starts at row 0 and spans as many rows as the adapter reports for it.
				params.rowSpec = GridLayout.spec(0, rowSpanForView);
				params.width = adjusted;
				
				boolean containsKey = viewMap.containsKey(itemId);
				// Only cards new to the grid are added with these params; reused cells keep their
				// place and their earlier layout params.
				if(!containsKey){
					grid.addView(newConvertView, insertAt, params);
					grid.forceLayout();
					viewMap.put(itemId, newConvertView);
				}
				// The listener is set again on every pass, so it always holds the Work object now
				// at this position.
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks are ignored while the fragment's user-visible hint is false.
						if (getUserVisibleHint())
							onItemClick(item);
					}
				};
				newConvertView.setOnClickListener(l);		 
			}
		}
	}

	protected String getMessageText(final int count) {
		Resources resources = getActivity().getResources();
		// count both picks the plural form and fills the format argument, so a count of 1 gives
		// the singular string with 1 in it.
		return resources.getQuantityString(R.plurals.lbl_workflows_quantity, count, count);
	}

	@Override
	public void onLoaderReset(Loader<Work[]> arg0) {}


	/**
	 * Marks a click and hands the work to the activity's FlowInvocationManager, then loads the
	 * work's assignment. The loader callbacks are made once and reused, so they keep the manager
	 * from the first click.
	 */
	public void onItemClick(Work workToInvoke){
		FlowInvocationManager manager = ((ProjectActivity)getActivity()).getFlowInvocationManager();
		manager.setItemClicked(true);
		manager.setWork(workToInvoke);
		if(assignmentLoaderHandler == null)
			this.assignmentLoaderHandler = new AssignmentLoaderInvoker(manager);

		LoaderManager loaderManager = getLoaderManager();
		Bundle bundle = new Bundle();
		bundle.putString("sel_workId", workToInvoke.getWorkId());

		// Notebook works also send their creator's id as the person to look up.
		if(workToInvoke.getFlowType().equals("notes"))
			bundle.putString("sel_person_id", workToInvoke.getCreatedById());

		// initLoader is used the first time; after that restartLoader replaces the old loader so
		// the new bundle's work id is used. forceLoad starts the load at once in both cases.
		if (loaderManager.getLoader(ASSIGNMENT_LOADER_ID) == null) {
			loaderManager.initLoader(ASSIGNMENT_LOADER_ID, bundle, this.assignmentLoaderHandler).forceLoad();
		}else{
			loaderManager.restartLoader(ASSIGNMENT_LOADER_ID, bundle, this.assignmentLoaderHandler).forceLoad();
		}	
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Runs on each project update and each change to work content; canEdit stays false while no
	 * project is set.
	 */
	public void refreshData(){
		canEdit = (project == null)?false:ProjectPermissions.hasAdminRights(project.getProjectId());
		// project_fab_add must exist, so onCreateView must have run with a container.
		project_fab_add.setVisibility((canEdit)?View.VISIBLE:View.GONE);

		LoaderManager loaderManager = getLoaderManager();
		// Same pattern as the assignment loader: init the first time, restart after that, then
		// force a load.
		if (loaderManager.getLoader(LOADER_ID) == null)
			loaderManager.initLoader(LOADER_ID, null, this).forceLoad();
		else
			loaderManager.restartLoader(LOADER_ID, null, this).forceLoad();
	}

	@Override
	public void updateItem(ProjectDetailsData item) {
		// A null item is ignored; otherwise the title, the loader, the update time and the cover
		// image all follow the new project.
		if(item != null){
			this.project = item.getProject();

			View view = getView();
			TextView title = (TextView)view.findViewById(R.id.project_title_bar);
			title.setText(project.getName());	
			// refreshData reads this.project, so it runs only after the field is set above.
			refreshData();

			String interval = TimeInterval.getTimeInterval(getActivity(), R.string.updatedOn, project.getLastUpdate());
			updatedDateView.setText(interval);

			final View imageWindow = view.findViewById(R.id.imageProjectWindow);
			final String filePath = project.getCoverImageFilePath();
			// The cover window is shown and made clickable only when the image file is in storage;
			// otherwise it is hidden.
			if(PhotoUtil.doesImageExistInStorage(filePath)){
				imageWindow.setVisibility(View.VISIBLE);
				CardListAdapter.updateImage((ImageView) imageWindow.findViewById(R.id.imageProjectCover), filePath);
				imageWindow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SelmetorApplication.sendEvent("Project", "ProjectImageClick", "Clicked Project Image");
						launchImageActivity(filePath);
					}
				});
			}else{
				imageWindow.setVisibility(View.GONE);
			}
		}
	}
	
	protected void launchImageActivity(String photoPath) {
		// The file is checked again when the image is clicked instead of relying on the check made
		// in updateItem.
		if(PhotoUtil.doesImageExistInStorage(photoPath)){
			Intent intent = ImageFullscreen.getIntentToLaunch(getActivity(), photoPath, project.getName(), project.getDescription(), "Project // "+project.getName());
			View view = getActivity().findViewById(R.id.imageProjectCover);
			// The zoom animation starts from the cover image view.
			Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom(view);
			startActivity(intent, bundle);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void startActivity(Intent intent, Bundle opts) {
		// The Activity.startActivity overload with an options Bundle exists from API 16; older
		// devices start the activity without the zoom animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getActivity().startActivity(intent, opts);
		} else {
			getActivity().startActivity(intent);
		}
	}
	
	@Override
	public void onScrollChanged() {
        // Pins the title bar once the placeholder scrolls past the top
        int top = this.placeHolder.getTop() - scrollView.getScrollY();
        // With the placeholder's top at 300 and a scroll of 120, top is 180 and the bar moves 180
        // px down; a scroll of 400 gives -100, which is clamped to 0, so the bar sits at the top
        // and the update date is hidden.
        int h = Math.max(0, top);
        this.sticky.setTranslationY(h);
        if(top < 0)
        	this.updatedDateView.setVisibility(View.GONE);
        else if(top >= 0)
        	this.updatedDateView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The main add button opens and closes the drawer; the two other buttons start a new plain
	 * flow or ask the activity for a new notebook.
	 */
	public void setupAddDrawer(){
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandDrawer(v);
			}
		};
		project_fab_add.setOnClickListener(l);
		
		View.OnClickListener newFLowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivityForNewWork();
			}
		};
		project_fab_addFlow.setOnClickListener(newFLowClickListener);		
		
		View.OnClickListener newNotebookClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProjectActivity projectActivity = (ProjectActivity)getActivity();
				projectActivity.launchNewNotebook();
			}
		};
		project_fab_addnotebook.setOnClickListener(newNotebookClickListener);
	}

	protected void expandDrawer(View v) {
		// The other buttons are found through v's parent, so all three add buttons must share one
		// parent in the layout.
		View parentView = (View)v.getParent();
		View notebookAdd = parentView.findViewById(R.id.project_fab_addnotebook);
		View flowAdd = parentView.findViewById(R.id.project_fab_addflow);
		ImageView addButton = (ImageView)parentView.findViewById(R.id.project_fab_add);
		
		// Each click flips the state, and the add icon switches between its two images to show
		// whether the drawer is open or closed.
		expanded = !expanded;

		notebookAdd.setVisibility((expanded)?View.VISIBLE:View.GONE);
		flowAdd.setVisibility((expanded)?View.VISIBLE:View.GONE);
		addButton.setImageResource((expanded)?R.drawable.dk_navigation_next_item:R.drawable.content_new_dk);
	}
}
