/*
 * Shows the people assigned to one work as tiles in a grid and lets the user pick one. The host
 * activity pushes the work and its project in through two observers; a new work stores it, starts
 * the assignment loader and refreshes the header. The loader queries assignments for that work's
 * id, leaving out rows whose sync status is "delete". Each result replaces the adapter's contents
 * and then reconciles the grid tiles by person id. A content observer on the assignments URI
 * reloads whenever that data changes once a work is known. Scrolling moves a sticky title bar and
 * shows or hides the project line.
 */
package com.selmetor.management.library.work;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.R;
import com.selmetor.management.library.assignments.AssignmentArrayAdapter;
import com.selmetor.management.library.assignments.AssignmentArrayLoader;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.views.ScrollviewCallbacks;
import com.selmetor.views.VerticalObservableScrollView;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;

public class WorkEditAssignmentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Assignment[]>,
		ScrollviewCallbacks {
    protected static final int PROFILES_LOADER = 6;

	private static final int ASSIGNMENTS_LOADER_ID = 5;
	private static final String KEY_WORKID = "work_local_id";
	/**
	 * Doubled single quotes print a literal quote in MessageFormat, so with "abc" this becomes
	 * assignments_workid='abc' AND NOT assignments_syncstatus='delete'.
	 */
	private static final String WHERE_AND_NOT = "{0}=''{1}'' AND NOT {2}=''{3}''";

	/**
	 * Taken from arguments in onCreate, then overwritten in onCreateView from the activity or
	 * saved state, and written back out in onSaveInstanceState.
	 */
	private long workId;
	private View workUseFlow;
	private View placeHolder;
	private View sticky;
	private TextView projectTitleLine;
	private Button workReportEdit;
	private View addAssignment;
	/**
	 * Person id to that person's tile inside gridView; updateGridItems rebuilds it on every load
	 * and the selection methods read it.
	 */
	private HashMap<String, View> viewMap = new HashMap<String, View>();
	private GridLayout gridView;
	private VerticalObservableScrollView scrollView;

	private ContentObserver observer;
	private AssignmentArrayAdapter assignmentAdapter;

	private ActivityDataObserver<Work> workObserver;
	/**
	 * Null until the work observer delivers a work; the content observer skips reloads while it is
	 * null.
	 */
	private Work work;
    private ProjectObserver projectObserver;
    private WorkPermissions permissions = new WorkPermissions();


	/**
	 * projectTitleLine is only looked up in onResume, so a project that arrives earlier sets no
	 * text.
	 */
	private void updateView(Project item) {
	    if( item != null && this.projectTitleLine != null) {
	        this.projectTitleLine.setText(item.getName());
	    }
    }

    /**
     * The first call creates the loader and forces a load. Later calls restart it, which builds a
     * new loader through onCreateLoader so the where clause picks up the current work id.
     * forceLoad then starts the query either way.
     */
    public void refreshData() {
	        LoaderManager loaderManager = getLoaderManager();
	        Loader<Assignment[]> loader = loaderManager.getLoader(ASSIGNMENTS_LOADER_ID);

	        if( loader == null ) {
       	        loaderManager.initLoader(ASSIGNMENTS_LOADER_ID, null, this);
       	        loader = loaderManager.getLoader(ASSIGNMENTS_LOADER_ID);
	            loader.forceLoad();
	        } else {
	            loaderManager.restartLoader(ASSIGNMENTS_LOADER_ID, null, this);
                loaderManager.getLoader(ASSIGNMENTS_LOADER_ID).forceLoad();
	        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle args = getArguments();

	    if( args != null ) {
	        // Without arguments workId keeps its default of 0.
	        workId = args.getLong(KEY_WORKID);
	    }
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is available here because onCreateView has already returned the layout.
        gridView = (GridLayout) getView().findViewById(R.id.work_edit_assignments_grid);

        bindListData();

        // The handler brings onChange to the main thread, where the loader is restarted.
        observer = new AssignmentContentObserver(new Handler());
        ContentResolver resolver = this.getActivity().getContentResolver();
        resolver.registerContentObserver(AssignmentContentProvider.CONTENT_URI, true, observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ContentResolver resolver = getActivity().getContentResolver();
        // Pairs with the registration in onActivityCreated so the observer stops firing once the
        // views are gone.
        resolver.unregisterContentObserver(observer);
    }

    /**
     * A "notes" flow labels the button as settings and any other flow, including null, as program;
     * the button is hidden when the activity is not editable.
     */
    protected void updateView() {

        View view = getView();

        if (work != null) {
            TextView workTitle = (TextView) view.findViewById(R.id.workViewTitle);

            String workName = work.getName();

            workTitle.setText(workName);

            String flowType = work.getFlowType();

            boolean notesFlow = "notes".equals(flowType);

            workReportEdit.setText(notesFlow ? R.string.lbl_settings : R.string.lbl_program);
        }

        boolean editable = ((WorkAbstractActivity) getActivity()).isEditable();
        View assignButton = view.findViewById(R.id.work_report_edit);

        assignButton.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

	/**
	 * work is assigned before refreshData so that onCreateLoader can read its id.
	 */
	private final class WorkObserver implements ActivityDataObserver<Work> {

        public WorkObserver() {
        }

        @Override
        public void updateItem(Work item) {
            work = item;
            refreshData();
            updateView();
        }
    }

	private void bindListData() {
        // The adapter holds the loaded assignments and also builds the tile views that
        // updateGridItems puts into the grid.
        assignmentAdapter = new AssignmentArrayAdapter(getActivity(), R.layout.assignmentlist_layout);
    }

    @Override
	public void onResume() {
		super.onResume();

        updateView();

		View view = getView();

		sticky = view.findViewById(R.id.work_edit_title_bar_stick);
		projectTitleLine = (TextView) view.findViewById(R.id.workViewProjectBread);
		placeHolder = view.findViewById(R.id.workEditStickySpace);
		scrollView = (VerticalObservableScrollView) view.findViewById(R.id.work_edit_assignments_top_scroll);
		scrollView.setCallbacks(this);
		// Reruns the sticky-bar positioning after every layout pass, so the bar is placed
		// correctly before the user scrolls.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        onScrollChanged();
		    }
		});

		workReportEdit = (Button) view.findViewById(R.id.work_report_edit);
		workReportEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((WorkActivity) getActivity()).invokeWorkEditor();
			}
		});

		workUseFlow = view.findViewById(R.id.work_report_use);
		workUseFlow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((WorkActivity) getActivity()).invokeWorkFlow();
			}
		});

		addAssignment = view.findViewById(R.id.workedit_fab_addassignment);
		addAssignment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((WorkActivity) getActivity()).launchNewAssignment();
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView when the fragment is recreated.
		outState.putLong(KEY_WORKID, this.workId);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_edit_assignments, container);
		// On a fresh start the id comes from the host activity; after recreation it comes from the
		// saved bundle.
		if (savedInstanceState == null) {
            WorkAbstractActivity activity = (WorkAbstractActivity) getActivity();
            workId = activity.getWorkId();
		} else {
		    workId = savedInstanceState.getLong(KEY_WORKID);
		}
		return view;
	}

	@Override
	public Loader<Assignment[]> onCreateLoader(int id, Bundle args) {
        // Requires work to be non-null; the content observer only reloads once the work observer
        // has set it. Rows marked for deletion are excluded.
        String whereClause = MessageFormat.format(WHERE_AND_NOT, "assignments_workid",
                work.getWorkId(), "assignments_syncstatus", "delete");

		AssignmentArrayLoader loader = new AssignmentArrayLoader(getActivity());

        loader.setWhere(whereClause);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Assignment[]> loader, Assignment[] data) {
		// The footer is set from the raw result before the adapter is refilled; the grid is then
		// rebuilt from the adapter.
		updateFooter(data);
		assignmentAdapter.clear();
		assignmentAdapter.addAll(data);

		updateGridItems();
	}

	@Override
	public void onLoaderReset(Loader<Assignment[]> loader) {
		// Only the adapter is emptied; tiles already in the grid stay until the next
		// updateGridItems call.
		assignmentAdapter.clear();
	}

	/**
	 * Null or empty input leaves the note text unchanged; for example, 3 profiles give "Flow
	 * Assigned to 3 people".
	 */
	private void updateFooter(Assignment[] profiles) {
		if (profiles != null && profiles.length != 0) {
			TextView note = (TextView) getView().findViewById(R.id.work_edit_quick_note);

			if (profiles.length > 1) {
				note.setText(MessageFormat.format("Flow Assigned to {0} people", profiles.length ));
			}

			if (profiles.length == 1) {
				note.setText("Flow Assigned to 1 person");
			}
		}

	}

	private final class ProjectObserver implements ActivityDataObserver<Project> {

	       public ProjectObserver() {
	        }

	        @Override
	        public void updateItem(Project item) {
	            updateView(item);
	        }
	    }

    /**
     * Both observers are attached here and detached in onDetach; the host must be a
     * WorkAbstractActivity or the cast fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        WorkAbstractActivity workActivity = ((WorkAbstractActivity) activity);
        workObserver = new WorkObserver();
        workActivity.getWorkLoaderCallbacks().attach(workObserver);
        projectObserver = new ProjectObserver();
        workActivity.getProjectLoaderCallbacks().attach(projectObserver);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        WorkAbstractActivity workActivity = (WorkAbstractActivity) getActivity();
        workActivity.getWorkLoaderCallbacks().detach(workObserver);
        workActivity.getProjectLoaderCallbacks().detach(projectObserver);
    }

	/**
	 * Tiles are kept per person id, so each person gets one view even across reloads; a person
	 * whose assignment disappears loses the tile. Each tile is one grid column wide, for example 900
	 * px over 3 columns gives 300 px.
	 */
	protected void updateGridItems() {
		int assignmentCount = assignmentAdapter.getCount();

		// Tiles of people gone from the data, or left from an earlier grid, are removed.
		HashMap<String, View> kept = new HashMap<String, View>();
		for (int itemNum = 0; itemNum < assignmentCount; itemNum++) {
			String personId = assignmentAdapter.getItem(itemNum).getPersonId();
			// Taking each current person's tile out of viewMap leaves only the tiles of people who
			// are gone, which the next loop removes.
			View tile = viewMap.remove(personId);
			if (tile != null && tile.getParent() == gridView) {
				kept.put(personId, tile);
			}
		}
		for (View gone : viewMap.values()) {
			gridView.removeView(gone);
		}
		viewMap = kept;

		// Integer division drops the remainder, so 1000 px over 3 columns gives 333. Before the
		// grid is laid out getWidth returns 0, which gives 0.
		int width = gridView.getWidth() / gridView.getColumnCount();

		WorkAbstractActivity activity = (WorkAbstractActivity) getActivity();
		String assignId = activity.getAssignId();

		for (int itemNum = 0; itemNum < assignmentCount; itemNum++) {
			final Assignment item = assignmentAdapter.getItem(itemNum);
			final String personId = item.getPersonId();
			View reuseView = viewMap.get(personId);

			// The existing tile, or null for a new person, is passed as the view to reuse.
			View itemView = assignmentAdapter.getView(itemNum,
					reuseView, gridView);

			// These params apply only to newly added tiles; every tile is placed with row spec 0
			// and a span of 1.
			GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
			layoutParams.rowSpec = GridLayout.spec(0, 1);
			layoutParams.width = width;


			boolean itemViewExists = viewMap.containsKey(personId);

			if (!itemViewExists) {
				int childCount = gridView.getChildCount();
				// Keeps the data order while the grid is still short; for example, with 2 children
				// and item 4 the tile is inserted at index 2.
				int itemIndex = Math.min(childCount, itemNum);
				gridView.addView(itemView, itemIndex, layoutParams);
				gridView.forceLayout();

				viewMap.put(personId, itemView);
			}

			// The listener is set again on every pass so that it captures the latest Assignment
			// for this tile.
			itemView.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onItemClick(item);

				}
			} );

			// Selects the tile whose assignment matches the activity's current assignment id;
			// getAssignmentId must not be null.
			if( item.getAssignmentId().equals(assignId) ) {
				setSelectedItem(personId);
			}
		}
	}

	/**
	 * Every tile is deselected before the clicked person's tile is selected, so at most one stays
	 * selected, and then the activity is told.
	 */
	public void onItemClick(Assignment item) {

		String itemId = item.getPersonId();

		Set<String> keySet = viewMap.keySet();

		for (String key : keySet) {
		    View view = viewMap.get(key);
			view.setSelected(false);
		}

		setSelectedItem(itemId);

		((WorkActivity)getActivity()).onItemSelected(item);


	}

	protected void setSelectedItem(final String personId) {
		View view = viewMap.get(personId);
		// An unknown person id selects nothing.
		if (view != null) {
			view.setSelected(true);
		}

	}

	@Override
	public void onScrollChanged() {
		// This is the placeholder's top relative to the visible area. With top 200 and scroll 150
		// the bar sits at 50 and the project line shows. At scroll 260 the value is -60, the bar
		// is pinned at 0 and the line is hidden.
		int placeHolderTop = placeHolder.getTop() - scrollView.getScrollY();
		int max = Math.max(0, placeHolderTop);
		sticky.setTranslationY(max);

		if( placeHolderTop < 0 ) {
		    projectTitleLine.setVisibility(View.GONE);
		} else if( placeHolderTop >= 0 ){
		    projectTitleLine.setVisibility(View.VISIBLE);
		}
	}

	private final class AssignmentContentObserver extends ContentObserver {
		private AssignmentContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (work != null) {
				refreshData();
			}
		}

	}
}
