package com.selmetor.management.library;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.project.ProjectLoader;
import com.selmetor.management.library.work.WorkAbstractActivity;
import com.selmetor.management.library.work.WorkDetailActivity;
import com.selmetor.management.library.work.WorkLoader;
import com.selmetor.management.library.work.WorkPermissions;

import java.util.ArrayList;

/**
 * An activity representing a list of Assignments. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link WorkDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link AssignmentListFragment} and the item details (if present) is a
 * {@link AssignmentDetailFragment}.
 * <p>
 * This activity also implements the required {@link AssignmentListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class AssignmentListActivity extends FragmentActivity implements
		AssignmentListFragment.Callbacks {
	@SuppressWarnings("unused")
	private static final String TAG = "AssignmentListActivity";
	
	private ProjectLoaderCallbacks projectLoaderCallbacks;
	private WorkLoaderCallbacks workLoaderCallbacks;
	
	/**
	 * -1 means no id has been set yet.
	 */
	private long workId = -1;
	private long projectId = -1;
	
	private Work work;
	private Project project;
	
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	
	private boolean canEdit;
	
	private WorkPermissions permissions = new WorkPermissions();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assignment_list);
		
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("");

		// The work and project come with the intent, under the keys the work pages use.
		workId = getIntent().getLongExtra(WorkAbstractActivity.LOCAL_SEL_WORK_ID, -1);
		projectId = getIntent().getLongExtra(WorkAbstractActivity.LOCAL_SEL_PROJ_ID, -1);
		getSupportLoaderManager().initLoader(1, null, getProjectLoaderCallbacks()).forceLoad();
		getSupportLoaderManager().initLoader(2, null, getWorkLoaderCallbacks()).forceLoad();

		// The detail container exists only in large-screen layouts, so its presence selects
		// two-pane mode.
		if (findViewById(R.id.assignment_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts (res/values-large and
			// res/values-sw600dp). If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((AssignmentListFragment) getFragmentManager().findFragmentById(
					R.id.assignment_list)).setActivateOnItemClick(true);
		}
	}
	
	
	public void updateProject(Project project) {
		this.project = project;
	}


	/**
	 * Recomputes edit permission for the current user and rebuilds the options menu so it matches
	 * the new permission.
	 */
	public void updateWork(Work work) {
			this.work = work;
			String userId = ApplicationSettings.getCurrentUserId(this);
			this.canEdit = permissions.canEdit(work, userId);
			invalidateOptionsMenu();
			handleWorkDeleteState(this);
	}
	
	private void handleWorkDeleteState(AssignmentListActivity workDetailActivity) {
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = false;
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			returnVal = true;
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	/**
	 * Callback method from {@link AssignmentListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			// The selected id is passed as the assignment id argument the detail fragment reads in
			// onCreate.
			arguments.putString(AssignmentDetailFragment.ARG_ASSIGN_ITEM_ID, id);
			AssignmentDetailFragment fragment = new AssignmentDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.assignment_detail_container, fragment)
					.commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, WorkDetailActivity.class);
			detailIntent.putExtra("item_id", id);
			detailIntent.putExtra(WorkAbstractActivity.LOCAL_SEL_WORK_ID, workId);
			detailIntent.putExtra(WorkAbstractActivity.LOCAL_SEL_PROJ_ID, projectId);
			startActivity(detailIntent);
		}
	}

	/**
	 * Created lazily so the fragments and the LoaderManager share one instance and its observer
	 * list.
	 */
	public ProjectLoaderCallbacks getProjectLoaderCallbacks() {
		if (projectLoaderCallbacks == null) {
			projectLoaderCallbacks = new ProjectLoaderCallbacks();
		}
		return projectLoaderCallbacks;
	}

	public WorkLoaderCallbacks getWorkLoaderCallbacks() {
		if (workLoaderCallbacks == null) {
			workLoaderCallbacks = new WorkLoaderCallbacks();
		}
		return workLoaderCallbacks;
	}

	public class ProjectLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Project>, ActivityDataSubject<Project> {
		private ArrayList<ActivityDataObserver<Project>> observers = new ArrayList<ActivityDataObserver<Project>>();

		@Override
		public Loader<Project> onCreateLoader(int id, Bundle args) {

			ProjectLoader loader = new ProjectLoader(
					AssignmentListActivity.this.getApplicationContext());

			// Uses projectId as it is when the loader is created; it stays -1 unless changed
			// first.
			loader.setDataItemId(projectId);

			return loader;
		}

		/**
		 * The activity's own state is updated before observers are notified.
		 */
		@Override
		public void onLoadFinished(Loader<Project> loader, Project item) {

			updateProject(item);
			notifyObservers(item);
		}

		@Override
		public void onLoaderReset(Loader<Project> loader) {
		}

		@Override
		public void attach(ActivityDataObserver<Project> observer) {
			observers.add(observer);
			// A late observer (the detail pane) receives the project already loaded.
			if (project != null) observer.updateItem(project);
		}

		@Override
		public void detach(ActivityDataObserver<Project> observer) {
			observers.remove(observer);
		}

		/**
		 * Observers are called in attach order. Attaching or detaching from inside updateItem
		 * would throw ConcurrentModificationException.
		 */
		@Override
		public void notifyObservers(Project workData) {
			for (ActivityDataObserver<Project> observer : observers) {
				observer.updateItem(workData);
			}
		}
	}

	public class WorkLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Work>, ActivityDataSubject<Work> {
		private ArrayList<ActivityDataObserver<Work>> observers = new ArrayList<ActivityDataObserver<Work>>();

		@Override
		public Loader<Work> onCreateLoader(int id, Bundle args) {
			WorkLoader loader = new WorkLoader(AssignmentListActivity.this.getApplicationContext());

			// The work id must be set with setWorkId before the loader is created, or -1 is used.
			loader.setDataItemId(getWorkId());

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Work> loader, Work item) {

			updateWork(item);
			notifyObservers(item);
		}

		@Override
		public void onLoaderReset(Loader<Work> loader) {

		}

		@Override
		public void attach(ActivityDataObserver<Work> observer) {
			// Duplicates are not checked, so attaching the same observer twice makes it get each
			// update twice; detach removes one copy.
			observers.add(observer);
			if (work != null) observer.updateItem(work);
		}

		@Override
		public void detach(ActivityDataObserver<Work> observer) {
			observers.remove(observer);
		}

		@Override
		public void notifyObservers(Work workData) {
			for (ActivityDataObserver<Work> observer : observers) {
				observer.updateItem(workData);
			}
		}
	}
	
	public long getWorkId() {
		return this.workId;
	}
	
	public void setWorkId(long workId) {
		this.workId = workId;
	}

}
