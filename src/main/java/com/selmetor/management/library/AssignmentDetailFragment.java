/*
 * Shows one assignment's details: the work and project names, the assignee's name and avatar, a
 * status line with the update time, and a grid of flow preview items. The work and project come
 * from the host activity's loader callbacks through observers attached in onResume and detached in
 * onPause. Each work update stores the work and starts or restarts the preview loader. Its result
 * fills the text views, replaces the adapter's items and redraws the grid. Changes under the flow
 * instance node provider's URI also restart the loader, and the number of grid items shown
 * survives recreation through saved state.
 */
package com.selmetor.management.library;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.android.photo.PostImageUpdate;
import com.selmetor.engine.framework.android.provider.FlowInstanceNodeProvider;
import com.selmetor.engine.framework.android.ui.FlowUsePreviewAdapter;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentPreviewData;
import com.selmetor.management.library.assignments.AssignmentPreviewLoader;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.work.WorkAbstractActivity;
import com.selmetor.views.VerticalObservableScrollView;
import com.selmetor.views.VerticalScrollableViewMap;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

/**
 * A fragment representing a single Assignment detail screen. This fragment is either
 * contained in a {@link AssignmentListActivity} in two-pane mode (on tablets)
 * or a {@link WorkDetailActivity} on handsets.
 */
public class AssignmentDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ASSIGN_ITEM_ID = "item_id";
	/**
	 * Loader ID shared by the lookup, init and restart calls, so they all act on the same preview
	 * loader.
	 */
	private final static int PREVIEW_LOADER = 610 + 1;
	// Key to record number of items being displayed
	private final static String KEY_ITEMS_LENGTH = "itemListLength";

	/**
	 * MessageFormat pattern; project "p1" and work "w2" give "projs/p1/flows/w2.flow".
	 */
	private final static String FORMAT_FLOW_PATH = "projs/{0}/flows/{1}.flow";

	/**
	 * Taken from the fragment arguments and passed to the preview loader; stays null when the
	 * argument is absent.
	 */
	private String assignmentId;

	private GridLayout grid;

	private VerticalObservableScrollView scrollView;

	private AssignmentDetailsGridMapVertical viewMap;

	private FlowUsePreviewAdapter previewAdapter;

	private TextView workNameView;

	private TextView projectNameView;
	
	private TextView personNameView;
	
	private TextView lastupdateView;

	private Work work;

	private ProjectObserver projectObserver; 
	
	public WorkObserver workObserver;

	private Project project;

	private ImageView avatarView;
	
	/**
	 * Reloads the assignment preview whenever flow instance nodes change. The handler brings
	 * onChange to the main thread, where the loader is restarted.
	 */
	ContentObserver flowInstanceObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			startLoadingAssignmentInfo();
		}
	};

	
	// Logic for drawing screen
	private Handler drawRequestHandler = new Handler();
	/**
	 * Runs through drawRequestHandler so requestDraw can cancel a pending redraw before posting a
	 * new one.
	 */
	private Runnable drawRequestRunnable = new Runnable() {
		public void run() {
			updateAssignmentDetailsGrid();
		}
	};

	/**
	 * Initial end index of the grid's data range: 10 items, or the value saved in
	 * onSaveInstanceState when the fragment is recreated.
	 */
	private short itemLimit = 10;

	/**
	 * Debounces redraws: each call cancels the pending runnable and posts it 200 ms out, so calls
	 * 50 ms apart cause one redraw, 200 ms after the last call.
	 */
	public void requestDraw() {
		drawRequestHandler.removeCallbacks(drawRequestRunnable);
		drawRequestHandler.postDelayed(drawRequestRunnable, 200);
	}

	/**
	 * Number of preview items, or 0 before onCreateView has built the adapter; the grid map's
	 * pre-update check relies on it.
	 */
	public int doGridChecks() {
		return (previewAdapter == null) ? 0 : previewAdapter.getCount(); 
	}
	
	public void setProject(Project project) {
		this.project = project;
	}
	
	/**
	 * The photo path is resolved against SelmetorApplication.getDir(), and the image is set by a
	 * runnable posted to the avatar view. The view is hidden when no stored file exists.
	 */
	public void updateAvatar(Profile profile) {
		String path = profile.getPhotoPath();
		if (PhotoUtil.doesImageExistInStorage(path)) {
			avatarView.setVisibility(View.VISIBLE);
			File avatarFile = new File(SelmetorApplication.getDir(), path);
			avatarView.post(new PostImageUpdate(avatarFile, avatarView));
		} else {
			avatarView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Text views are null until onCreateView runs, so a name that arrives earlier is not shown.
	 */
	public void updateView(Project project) {
		if (projectNameView != null) {
			projectNameView.setText(project.getName());
		}
	}

	public void updateView(Work work) {
		if (workNameView != null) {
			workNameView.setText(work.getName());
		}
	}

	public void setWork(Work work) {
		this.work = work;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public AssignmentDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args.containsKey(ARG_ASSIGN_ITEM_ID)) {
			assignmentId = args.getString(ARG_ASSIGN_ITEM_ID);
		}
		
		if (savedInstanceState != null) {
			// Keeps the current limit of 10 when the saved bundle holds no value under the key.
			itemLimit = (short) savedInstanceState.getShort(KEY_ITEMS_LENGTH, itemLimit);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_assignment_detail,
				container, false);

		workNameView = (TextView) rootView.findViewById(R.id.assignment_detail_workname);
		projectNameView = (TextView) rootView.findViewById(R.id.assignment_detail_projectname);
		personNameView = (TextView) rootView.findViewById(R.id.assignment_detail_personname);
		lastupdateView = (TextView) rootView.findViewById(R.id.assignment_detail_lastupdate);
		avatarView = (ImageView) rootView.findViewById(R.id.assignment_detail_avatar);
		
		scrollView = (VerticalObservableScrollView) rootView
				.findViewById(R.id.assignment_details_scroll);
		grid = (GridLayout) rootView.findViewById(R.id.assignment_detail_data_grid);

		// onLoadFinished refills this adapter and redraws through viewMap, which shows items up to
		// itemLimit.
		previewAdapter = new FlowUsePreviewAdapter(this.getActivity(),
				R.layout.assignment_row);

		viewMap = new AssignmentDetailsGridMapVertical(scrollView, grid);
		viewMap.setAdapter(previewAdapter);
		viewMap.setDataEndIndex(itemLimit);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// New observer instances are made on each resume, and onPause detaches these same
		// instances. With an AssignmentListActivity host, attach at once passes any work or
		// project already loaded, so the preview load can start right here.
		projectObserver = new ProjectObserver();
		getProjectSubject().attach(projectObserver);
		
		workObserver = new WorkObserver();
		getWorkSubject().attach(workObserver);
		
		ContentResolver resolver = getActivity().getContentResolver();
		// With notifyForDescendants set to true, a change to any URI under the node provider's URI
		// also triggers a reload.
		resolver.registerContentObserver(FlowInstanceNodeProvider.CONTENT_URI, true, flowInstanceObserver);
	}
	
	@Override
	public void onPause() {
		// Undoes every registration made in onResume, so a paused fragment neither reloads nor
		// updates its views.
		super.onPause();

		getWorkSubject().detach(workObserver);
		getProjectSubject().detach(projectObserver);
		
		ContentResolver resolver = getActivity().getContentResolver();
		resolver.unregisterContentObserver(flowInstanceObserver);
	}

	/**
	 * The host is a WorkAbstractActivity (WorkDetailActivity) or, in two-pane mode, an
	 * AssignmentListActivity; both load the work and project.
	 */
	private ActivityDataSubject<Project> getProjectSubject() {
		Activity host = getActivity();
		return (host instanceof AssignmentListActivity) ? ((AssignmentListActivity) host).getProjectLoaderCallbacks()
				: ((WorkAbstractActivity) host).getProjectLoaderCallbacks();
	}

	private ActivityDataSubject<Work> getWorkSubject() {
		Activity host = getActivity();
		return (host instanceof AssignmentListActivity) ? ((AssignmentListActivity) host).getWorkLoaderCallbacks()
				: ((WorkAbstractActivity) host).getWorkLoaderCallbacks();
	}

	// initialize the loader with appropriate parameters
	private void startLoadingAssignmentInfo() {
		// Without a work there is no flow ID or path for the loader, so loading waits until
		// WorkObserver delivers one.
		if (work != null) {
			LoaderManager lm = getLoaderManager();
			android.app.LoaderManager.LoaderCallbacks<AssignmentPreviewData> cb = new WorkPreviewLoaderCallback();
			Loader<AssignmentPreviewData> loader = lm.getLoader(PREVIEW_LOADER);
			// initLoader would reuse an existing loader with its old settings. restartLoader
			// discards it and calls onCreateLoader again with the current work. In both cases
			// forceLoad starts the load at once.
			if (loader == null) {
				lm.initLoader(PREVIEW_LOADER, null, cb).forceLoad();
			} else {
				lm.restartLoader(PREVIEW_LOADER, null, cb).forceLoad();
			}
		}
	}


	public class WorkPreviewLoaderCallback implements
			android.app.LoaderManager.LoaderCallbacks<AssignmentPreviewData> {

		@Override
		public Loader<AssignmentPreviewData> onCreateLoader(int id, Bundle bundle) {

			// work is non-null here, because the loader is only started once the field is set.
			String workId = work.getWorkId();

			AssignmentPreviewLoader loader = new AssignmentPreviewLoader(getActivity());
			loader.setFlowId(workId);

			loader.setAssignmentId(assignmentId);
			loader.setFlowpath(getFlowFilePath(work.getProjectId(), workId));
			loader.setFlowType(work.getFlowType());
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<AssignmentPreviewData> loader,
				AssignmentPreviewData data) {
			// A null result leaves every view as it was.
			if (data != null) {
				updateView(project);
				updateView(work);
				
				Assignment assignment = data.getAssignment();	
				
				Profile profile = assignment.getProfile();
				boolean isProfileAvailable = isProfileAvailable(profile);
				// Falls back to the raw person ID when the profile is missing or has an empty
				// name.
				String personName = (isProfileAvailable ? profile.getName() : assignment.getPersonId());
				
				personNameView.setText(personName);
				String status = getFormattedStatus(assignment.getStatus(), assignment.getLastUpdated());
				lastupdateView.setText(status);
				
				// set node and context, update views
				previewAdapter.clear();
				previewAdapter.addAll(data.getNode());
				previewAdapter.setFlowContext(data.getContext());
				updateAssignmentDetailsGrid();
				
				// The avatar changes only with a usable profile; otherwise it keeps its earlier
				// state.
				if (isProfileAvailable) {
					updateAvatar(profile);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AssignmentPreviewData> loader) {

		}
	}


	private boolean isProfileAvailable(Profile profile) {
		return (profile != null) && (profile.getName() != null) && profile.getName().length() != 0;
	}

	public static String getFlowFilePath(String projId, String workId) {
		String path = MessageFormat.format(FORMAT_FLOW_PATH, projId, workId);
		return path;
	}

	/**
	 * Maps "done", "reviewed" and "new" to completed, viewed and assigned wording with the update
	 * time. Any other status, null included, gives an empty string.
	 */
	private String getFormattedStatus(String status, Date lastUpdated) {
		String formattedStatus = "";
		Context ctx = getActivity();
		if ("done".equals(status)) {
			formattedStatus = TimeInterval.getTimeInterval(ctx, R.string.completedOn, lastUpdated);
		} else if ("reviewed".equals(status)) {
			formattedStatus = TimeInterval.getTimeInterval(ctx, R.string.viewedOn, lastUpdated);
		} else if ("new".equals(status)) {
			formattedStatus = TimeInterval.getTimeInterval(ctx, R.string.assignedOn, lastUpdated);
		}
		return formattedStatus;
	}
	
	/**
	 * Binds the scroll view and grid to the preview adapter; onPreUpdateGrid returns true only
	 * when the adapter holds at least one item.
	 */
	public class AssignmentDetailsGridMapVertical extends VerticalScrollableViewMap<String> {

		public AssignmentDetailsGridMapVertical(VerticalObservableScrollView scroller,
				GridLayout grid) {
			super(scroller, grid);
		}

		@Override
		public boolean onPreUpdateGrid() {
			return doGridChecks() != 0;
		}
	}

	/**
	 * Called right after a finished load and, after a delay, through requestDraw.
	 */
	public void updateAssignmentDetailsGrid() {
		viewMap.updateLayout();
	}

	
	private final class WorkObserver implements ActivityDataObserver<Work> {

		@Override
		public void updateItem(Work workData) {
			// The work must be stored first, because startLoadingAssignmentInfo and onCreateLoader
			// read the field.
			setWork(workData);
			startLoadingAssignmentInfo();
		}
	}
	
	private final class ProjectObserver implements ActivityDataObserver<Project> {

		@Override
		public void updateItem(Project projectData) {
			// Only stores the project; it is shown on the next finished preview load.
			setProject(projectData);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the map's current end index rather than itemLimit, so a recreated fragment starts
		// with the same number of items.
		outState.putShort(KEY_ITEMS_LENGTH, viewMap.getDataEndIndex());
	}
	
}
