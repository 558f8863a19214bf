/*
 * Shows one work item's details and the current user's assignment for it, and launches that work's
 * flow. The host WorkAbstractActivity pushes each loaded Work into WorkObserver, which was
 * attached in onAttach; it then fills the due date, title, footer and deletion banner, reloads the
 * assignment, and makes sure the flow file is on disk. A ContentObserver on the assignment
 * provider reloads the assignment whenever that data changes, and the launch button starts
 * WorkFlowActivity only once an assignment has arrived. Edit and delete menu items are enabled
 * only when WorkPermissions allows it, and leaving the screen marks a "new" assignment of the user
 * as "reviewed".
 */
package com.selmetor.management.library.work;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.WorkFlowActivity;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.assignments.AssignmentLoader;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.steps.StepListActivity;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

public class WorkDetailsFragment extends Fragment {

	/**
	 * Gives the downloader's fileId: work "w9" becomes "w9.flow".
	 */
	private static final String FORMAT_FLOW_FILE = "{0}.flow";
	private static final String FORMAT_FLOW_PATH = "projs/{0}/flows/{1}.flow";
	/**
	 * The same id is used for getLoader, initLoader and restartLoader, so all three act on one
	 * assignment loader.
	 */
	private static final int LOADER_ASSIGNMENT_ID = 4;
	/**
	 * Bundle key under which onSaveInstanceState stores workId and onCreateView reads it back.
	 */
	private static final String KEY_WORKID = "workId";

	/**
	 * Stays -1 until onCreateView fills it from the host activity or the saved state.
	 */
	private long workId = -1;
	/**
	 * Set only in updateView, so it is null until the first Work is delivered; the null checks in
	 * the observer, menu and undo code rely on that.
	 */
	private Work work;
	/**
	 * The current user's assignment for this work, or null before the first load finishes and
	 * after a loader reset.
	 */
	protected Assignment assignment;

	private WorkPermissions permissions = new WorkPermissions();
	/**
	 * Recomputed on each updateView and read by onPrepareOptionsMenu to enable or disable edit and
	 * delete.
	 */
	private boolean canEdit = false;
	private ContentObserver asignmentObserver;
	private GridView grid;
	private WorkObserver observer;

	private  LoaderManager.LoaderCallbacks<Assignment> assignmentLoaderHandler = new LoaderManager.LoaderCallbacks<Assignment>() {
		
		@Override
		public Loader<Assignment> onCreateLoader(int arg0, Bundle arg1) {
			// Reads this.work, so the loader may only be created after updateView has stored a
			// Work; both callers of refreshAssignmentData keep that order or check work first.
			// Each value is escaped as an SQL literal.
			String where = "personid=" + sqlLiteral(ApplicationSettings.getCurrentUserId(getActivity())) + "  AND assignments.assignments_workid=" + sqlLiteral(WorkDetailsFragment.this.work.getWorkId());
			where += " AND assignments.assignments_syncstatus NOT IN ('marked_for_deletion', 'just_delete', 'delete')";
			AssignmentLoader loader = new AssignmentLoader(getActivity());

			loader.setWhere(where);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Assignment> arg0, Assignment assignment) {
			// Stored before updatePreview so that the launch button and onPause see the new
			// assignment.
			WorkDetailsFragment.this.assignment = assignment;
			updatePreview(assignment);

		}

		@Override
		public void onLoaderReset(Loader<Assignment> arg0) {
			// With the field cleared, launch taps are ignored and isAssignedToUser returns false.
			WorkDetailsFragment.this.assignment = null;

		}
	};


	/**
	 * Does nothing here; onLoadFinished calls it with every loaded assignment, so a subclass can
	 * override it to show that assignment.
	 */
	protected void updatePreview(Assignment assignment2) {
	}

	private static String sqlLiteral(Object value) {
		// The value is turned into text and then quoted: 42 becomes '42', an embedded quote is
		// doubled, and null becomes the text 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Handler brings onChange to the main thread, where the loader is restarted.
        asignmentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (work != null) {
                    refreshAssignmentData();
                }
            }
        };

        ContentResolver resolver = getActivity().getContentResolver();
        // Passing true also reports changes to URIs below CONTENT_URI.
        resolver.registerContentObserver(AssignmentContentProvider.CONTENT_URI, true, asignmentObserver);
    }
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ContentResolver resolver = getActivity().getContentResolver();
        // Pairs with the registration in onActivityCreated, so no change notice reaches this
        // fragment once its view is gone.
        resolver.unregisterContentObserver(asignmentObserver);
    }

    protected void refreshAssignmentData() {

        // getLoader returns null before the first load. Later calls restart the loader so that
        // onCreateLoader builds it again with the current work id, and forceLoad starts the query
        // straight away.
        Loader<Object> assignLoader = getLoaderManager().getLoader(LOADER_ASSIGNMENT_ID);
        if (assignLoader == null) {
            getLoaderManager().initLoader(LOADER_ASSIGNMENT_ID, null, assignmentLoaderHandler).forceLoad();
        } else {
            getLoaderManager().restartLoader(LOADER_ASSIGNMENT_ID, null, assignmentLoaderHandler).forceLoad();
        }
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager adds the returned view itself.
		View view = inflater.inflate(R.layout.work_view_details, null);
		// On a fresh start the id comes from the host activity; after recreation the saved id is
		// used instead.
		if (savedInstanceState == null) {
			WorkAbstractActivity a = (WorkAbstractActivity) getActivity();
			workId = a.getWorkId();
		} else {
			workId = savedInstanceState.getLong(KEY_WORKID);
		}
		return view;
	}
	
    public void onResume() {
        super.onResume();

        View view = this.getView();
        // Looked up in the activity's layout, not the fragment's view, and it may be absent there,
        // hence the null check.
        Button undo_button = (Button) (getActivity().findViewById(R.id.item_row_undo_icon));

        if (undo_button != null) {
            UndoDeleteListener listener = new UndoDeleteListener();
            undo_button.setOnClickListener(listener);
        }

        Button launch = (Button) view.findViewById(R.id.workViewLaunch);

        launch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored until the assignment has loaded, because its id must go into
                // the intent.
                if (assignment == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), WorkFlowActivity.class);
                intent.putExtra("KEY_PROJID", work.getProjectId());
                intent.putExtra("WORKID", work.getWorkId());
                // The same assignment id is passed under both INSTANCE_ID and KEY_ASSIGNMENT_ID.
                intent.putExtra("INSTANCE_ID", assignment.getAssignmentId());
                intent.putExtra("KEY_ASSIGNMENT_ID", assignment.getAssignmentId());
                intent.putExtra("FLOW_TYPE", work.getFlowType());
                try {
                    // The Work is serialized to JSON with Jackson; if that throws, the extra is
                    // left out and the activity still starts.
                    intent.putExtra(WorkFlowActivity.KEY_WORK_JSON, new ObjectMapper().writeValueAsString(work));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }

        });
    }
	
    /**
     * Acts only when the loaded assignment belongs to the current user. The status becomes "done"
     * or "reviewed"; a sync status of "new" is kept, and any other sync status becomes "update".
     */
    protected void updateAssignment(boolean markedDone) {
        if (isAssignedToUser()) {
            assignment.setLastUpdated(new Date());
            assignment.setStatus((markedDone ? "done" : "reviewed"));

            assignment.setSyncStatus( ("new".equals(assignment.getSyncStatus()) ? "new" : "update"));
            commitAssigment();
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_WORKID, workId);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.work_menu, menu);
	}

	public void setupFlow(Work work) {
		String projectId = work.getProjectId();
		String workId = work.getWorkId();
		// Checks only whether the local file exists; if it does, nothing is downloaded and the
		// button stays as it is.
		boolean flowExists = doesFlowExist(projectId, workId);
		if (!flowExists) {
			View view = getView();
			Button launch = (Button) view.findViewById(R.id.workViewLaunch);
			// Disabled until the download service replies through the Messenger below.
			launch.setEnabled(false);

			Intent intent = new Intent(SelmetorApplication.getContext(), FileObjectDownloader.class);
			Bundle extras = new Bundle();
			String listKey = getFlowFilePath(projectId, workId);
			String fileId = MessageFormat.format(FORMAT_FLOW_FILE, workId);
			extras.putString("fileId", fileId);
			extras.putString("filePath", listKey);

			// Holds the button and both ids, so the reply can re-check the same file path.
			HandlerExtension handler = new HandlerExtension(launch, projectId, workId);
			final Messenger serviceResponseHandler = new Messenger(handler);
			intent.putExtra("Messenger", serviceResponseHandler);

			intent.putExtras(extras);
			getActivity().startService(intent);
		}
	}

	/**
	 * Nested as a static class, so it holds no reference to the fragment. On a reply it re-checks
	 * the flow file, enables the view only if the file now exists, then drops its references to
	 * the view and the ids.
	 */
	public static final class HandlerExtension extends Handler {
		private View view;
		private String flowId = "";
		private String projectId = "";

		private HandlerExtension(View view, String projectId, String flowId) {
			this.view = view;
			this.flowId = flowId;
			this.projectId = projectId;
		}

		@Override
		public void handleMessage(Message msg) {
			boolean enable = doesFlowExist(projectId, flowId);
			view.setEnabled(enable);
			view = null;
			flowId = null;
			projectId = null;
		}
	}

	/**
	 * The path is resolved against SelmetorApplication.getDir(), the same base the downloader is
	 * given through filePath.
	 */
	private static boolean doesFlowExist(String projectId, String workId) {
		String listKey = getFlowFilePath(projectId, workId);

		File listFile = new File(SelmetorApplication.getDir(), listKey);
		boolean enable = listFile.exists();
		return enable;
	}

	public static String getFlowFilePath(String projectId, String workId) {
		// For example, project "p1" and work "w9" give projs/p1/flows/w9.flow, resolved against
		// SelmetorApplication.getDir().
		String path = MessageFormat.format(FORMAT_FLOW_PATH, projectId, workId);
		return path;
	}

	/**
	 * Stores the Work, recomputes canEdit for the current user, fills the views found in the
	 * activity's layout, and finally updates the deletion banner.
	 */
	private void updateView(Work work) {
		this.work = work;
		FragmentActivity a = getActivity();
		String personId = ApplicationSettings.getCurrentUserId(a);
		canEdit = this.permissions.canEdit(this.work, personId);

		FragmentActivity activity = getActivity();
		TextView dateView = (TextView) activity.findViewById(R.id.date);
		TextView yearView = (TextView) activity.findViewById(R.id.dueYear);
		TextView timeView = (TextView) activity.findViewById(R.id.dueTime);
		TextView meridiem = (TextView) activity.findViewById(R.id.dueTimeAP);
		Date date = work.getDueOn();
		// With no due date, the four date fields keep whatever text they already had.
		if (date != null) {
			CharSequence ampmPort = DateFormat.format("aa", date);
			CharSequence yearPort = DateFormat.format("yyyy", date);
			// "hh" is the 12-hour clock, paired with the "aa" marker: a due time of 14:05 shows
			// "02:05" and "PM".
			CharSequence timePort = DateFormat.format("hh:mm", date);
			CharSequence datePort = DateFormat.format("MMM dd", date);

			meridiem.setText(ampmPort);
			yearView.setText(yearPort);
			dateView.setText(datePort);
			timeView.setText(timePort);
		}

		TextView titleView = (TextView) activity.findViewById(R.id.workViewTitle);
		String title = work.getName();
		titleView.setText(title);

		Date updatedOn = work.getLastUpdate();
		TextView versionView = (TextView) activity.findViewById(R.id.workViewFooter);
		// Builds the footer from the updatedOn string resource and the work's last update time.
		String timestamp = TimeInterval.getTimeInterval(activity, R.string.updatedOn, updatedOn);
		versionView.setText(timestamp);
        // Runs last, after this.work has been set, because it reads that field.
        this.handleWorkDeleteState(activity);
	}
	
  public void handleWorkDeleteState(FragmentActivity activity) {
        if (work != null) {
            String status = work.getStatus();
            boolean deleted = false;
            
            View undoView = activity.findViewById(R.id.work_row_deletion_undo_ref);
            View topPagerView = activity.findViewById(R.id.work_report_top_scroll);

            // Both deletion states count as deleted; any other status, null included, shows the
            // item as normal.
            deleted = "marked_for_deletion".equals(status) || "just_delete".equals(status);
            
            if (deleted) {
                TextView deletedTextView = (TextView) undoView.findViewById(R.id.item_row_deleted_text);
                deletedTextView.setText(R.string.work_deleted);
                undoView.setVisibility(View.VISIBLE);
                // Deleted work stays on screen, dimmed to 70% opacity and with the undo bar shown.
                topPagerView.setAlpha(0.7f);
            } else {
                undoView.setVisibility(View.GONE);
                topPagerView.setAlpha(1.0f);
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		if (itemId == R.id.work_edit) {
			Intent intent = new Intent(getActivity(), StepListActivity.class);
			intent.putExtra("_id", work.getId()); 
			intent.putExtra("work_name", work.getName()); 
			intent.putExtra("work_description", work.getDescription()); 
			intent.putExtra("work_createdon", work.getCreatedOn().getTime());
			Date dueOn = work.getDueOn();
			if (dueOn != null) {
				intent.putExtra("work_dueon", dueOn.getTime()); 
			}
			intent.putExtra("work_serverId", work.getWorkId()); 
			intent.putExtra("work_projectId", work.getProjectId()); 
			intent.putExtra("work_createdBy", work.getCreatedById()); 
			intent.putExtra("work_flowtype", work.getFlowType());
			intent.putExtra("work_status", work.getStatus());
			startActivity(intent);
			SelmetorApplication.sendEvent(this, "Work", "WorkEdit", "Edit Work CLicked");
			handled = true;
		} else if (itemId == R.id.work_delete) {
			String status = work.getStatus();
			boolean newStatus = "new".equals(status);
			// Work that was never synced ("new") becomes "just_delete"; anything else becomes
			// "marked_for_deletion". UndoDeleteListener maps these back to "new" and "update".
			status = newStatus ? "just_delete" : "marked_for_deletion";
			work.setStatus(status);
			// The row is matched on the work's server id, escaped as a literal.
			String where = "work_serverId=" + sqlLiteral(work.getWorkId());
			WorkCursorUtil.getInstance().updateItemInBackground(getActivity().getContentResolver(), work, where);
			SelmetorApplication.sendEvent(this, "Work", "WorkDelete", "Deleted Work");
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Until a Work arrives, both items keep the enabled state they were inflated with.
		if (work != null) {
			MenuItem editItem = menu.findItem(R.id.work_edit);
			if (editItem != null) {
				editItem.setEnabled(canEdit);
			}

			MenuItem deleteItem = menu.findItem(R.id.work_delete);
			if(deleteItem != null) {
				deleteItem.setEnabled(canEdit);
			}
		}
	}
	 
    /**
     * Bound in onResume to the activity's undo button and reverses the delete from
     * onOptionsItemSelected.
     */
    public class UndoDeleteListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (work == null) {
                return;
            }

            String status = work.getStatus();
            // "just_delete" goes back to "new"; any other status, for example
            // "marked_for_deletion", becomes "update".
            status = status.equals("just_delete") ? "new" : "update";

            work.setStatus(status);

            Activity activity = getActivity();
            String where = "work_serverId=" + sqlLiteral(work.getWorkId());

            ContentResolver resolver = activity.getContentResolver();
            WorkCursorUtil.getInstance().updateItemInBackground(resolver, work, where);
            SelmetorApplication.sendEvent(WorkDetailsFragment.this, "Work", "WorkUndoDelete", "UndoDeleted Work");
        }
    }

	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen counts as reviewing a "new" assignment of the current user; the sync
		// status is updated the same way as in updateAssignment.
		boolean assigned = isAssignedToUser();
		if (assigned) {
			boolean newAssignment = this.isAssignedNew();
			if (assigned && newAssignment) {
				assignment.setStatus("reviewed");
				assignment.setLastUpdated(new Date());
				assignment.setSyncStatus(("new".equals(assignment.getSyncStatus()) ? "new" : "update"));
				commitAssigment();
			}
		}
	}

	public void commitAssigment() {
		// The server id selects the row that the background update rewrites.
		String assignmentId = assignment.getAssignmentId(); // to identify assignment on server
		AssignmentCursorUtil.getInstance().updateItemInBackground(getActivity().getContentResolver(), assignment, "assignments.assignments_serverid=" + sqlLiteral(assignmentId));
	}

	private boolean isAssignedToUser() {
		boolean assigned;
		Activity activity = getActivity();
		String personId = ApplicationSettings.getCurrentUserId(activity);
		// False when no assignment is loaded; personIds are compared by equals.
		assigned = (assignment != null && assignment.getPersonId().equals(personId));
		return assigned;
	}

	private boolean isAssignedNew() {
		boolean assigned;
		// Expects a loaded assignment; onPause calls it only after isAssignedToUser has returned
		// true.
		String status = assignment.getStatus();
		assigned = "new".equals(status);
		return assigned;
	}

	public long getWorkId() {
		return workId;
	}

	public void setWorkId(long workId) {
		this.workId = workId;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a WorkAbstractActivity, or this cast throws ClassCastException.
		WorkAbstractActivity a = (WorkAbstractActivity) activity;
		observer = new WorkObserver();
		// Subscribes to the host's work loads; onDetach removes the same observer instance.
		a.getWorkLoaderCallbacks().attach(observer);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		WorkAbstractActivity a = (WorkAbstractActivity) getActivity();
		a.getWorkLoaderCallbacks().detach(observer);
	}

	/**
	 * The order matters: updateView must set work before refreshAssignmentData, whose
	 * onCreateLoader reads that field; setupFlow then uses the fragment's view, which exists by
	 * then.
	 */
	private final class WorkObserver implements ActivityDataObserver<Work> {

		@Override
		public void updateItem(Work data) {
			updateView(data);
            refreshAssignmentData();
			setupFlow(data);
		}

	}




}
