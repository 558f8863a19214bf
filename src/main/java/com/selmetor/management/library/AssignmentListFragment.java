package com.selmetor.management.library;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentArrayAdapter;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;

/**
 * A list fragment representing the assignments of the work loaded by its
 * {@link AssignmentListActivity}. Rows marked for deletion stay listed with their undo bar (see
 * AssignmentArrayAdapter); a touched row is reported to the host through {@link Callbacks} with
 * the assignment's server id.
 */
public class AssignmentListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Assignment[]> {

	/**
	 * Identifies this loader within the fragment's LoaderManager and must not clash with another
	 * loader there.
	 */
	private static final int ASSIGNMENTS_LOADER = 7;
	/** Rows already removed by a sync are not listed. */
	private static final String WHERE_WORK = AssignmentContentProvider.DATABASE_TABLE
			+ ".assignments_workid=? AND " + AssignmentContentProvider.KEY_SYNCSTATUS + "!='delete'";

	/**
	 * A callback interface that all activities containing this fragment must implement.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onItemSelected(String id);
	}

	private Callbacks callbacks;
	private AssignmentArrayAdapter adapter;
	private Work work;
	private boolean activateOnItemClick;

	/**
	 * The work arrives from the activity's loader. Each non-null update reloads the list, while a
	 * null update keeps the rows already shown.
	 */
	private final ActivityDataObserver<Work> workObserver = new ActivityDataObserver<Work>() {
		@Override
		public void updateItem(Work item) {
			work = item;
			if (work != null) {
				// restartLoader rather than initLoader, so a changed work replaces the rows of the
				// previous one instead of reusing them.
				getLoaderManager().restartLoader(ASSIGNMENTS_LOADER, null, AssignmentListFragment.this);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement Callbacks and be an AssignmentListActivity; otherwise these
		// casts throw ClassCastException.
		callbacks = (Callbacks) activity;
		((AssignmentListActivity) activity).getWorkLoaderCallbacks().attach(workObserver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((AssignmentListActivity) getActivity()).getWorkLoaderCallbacks().detach(workObserver);
		// From here until the next onAttach, callbacks is null and the observer no longer receives
		// work updates.
		callbacks = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is created once the view exists. onLoadFinished, onLoaderReset and
		// onListItemClick all use it.
		adapter = new AssignmentArrayAdapter(getActivity(), R.layout.assignment_row);
		setListAdapter(adapter);
		// Applies the mode that setActivateOnItemClick may have stored before the view existed.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be given the
	 * 'activated' state when touched (two-pane mode).
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		this.activateOnItemClick = activateOnItemClick;
		// Before the view exists, only the flag is kept, and onViewCreated applies it later.
		if (getView() != null) {
			getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
					: ListView.CHOICE_MODE_NONE);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Reports the assignment's server id, not the list position or the row id.
		callbacks.onItemSelected(adapter.getItem(position).getAssignmentId());
	}

	@Override
	public Loader<Assignment[]> onCreateLoader(int id, Bundle args) {
		// Called only after workObserver has set a non-null work. The id is read here so the
		// background load never touches the field.
		final String workId = work.getWorkId();
		AsyncTaskLoader<Assignment[]> loader = new AsyncTaskLoader<Assignment[]>(getActivity()) {
			@Override
			public Assignment[] loadInBackground() {
				Cursor cursor = getContext().getContentResolver().query(
						AssignmentContentProvider.CONTENT_URI, null, WHERE_WORK,
						new String[] { workId }, null);
				Assignment[] items = AssignmentCursorUtil.getInstance().extractArrayFromCursor(cursor);
				// query may return null. The cursor is closed only after its rows have been
				// extracted.
				if (cursor != null) {
					cursor.close();
				}
				return items;
			}

			@Override
			protected void onStartLoading() {
				// No result is cached: every start of the loader reloads from the provider.
				forceLoad();
			}
		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Assignment[]> loader, Assignment[] data) {
		// Replaces rather than appends, so rows of an earlier load never stay next to the new
		// ones.
		adapter.clear();
		adapter.addAll(data);
	}

	@Override
	public void onLoaderReset(Loader<Assignment[]> loader) {
		// The loader's data is going away, so the rows that came from it are dropped.
		adapter.clear();
	}
}
