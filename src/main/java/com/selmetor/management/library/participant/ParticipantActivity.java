/*
 * Shows one participant. The participant and project ids come from the launching Intent's extras,
 * a ParticipantFragment is placed in the container, and a ParticipantDataLoader fetches the data
 * for the participant id. The loaded ParticipantData is cached and pushed to every attached
 * ActivityDataObserver. Observers that attach later get the cached data at once, so they work
 * whether they attach before or after the load ends.
 */
package com.selmetor.management.library.participant;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;

import com.selmetor.management.AboutDialogFragment;
import com.selmetor.management.library.ActivityDataObserver;
import com.selmetor.management.library.ActivityDataSubject;
import com.selmetor.management.library.R;

import java.util.ArrayList;

public class ParticipantActivity extends FragmentActivity  implements 
			LoaderManager.LoaderCallbacks<ParticipantData>,
			ActivityDataSubject<ParticipantData> {

	public static final String KEY_PROJECT_ID = "projectName";
	public static final String KEY_PARTICIPANT_ID = "participantId";

	/**
	 * Identifies this loader within the activity's support LoaderManager.
	 */
	private static final int LOADER_ID = 8341;
	
	private ArrayList<ActivityDataObserver<ParticipantData>> observers;
	
	private String projectId = "";
	private String participantId = "";
	
	private ParticipantData participantData;

	public ParticipantActivity() {
		// The list starts with room for one observer, and no data is cached until a load finishes.
		observers = new ArrayList<ActivityDataObserver<ParticipantData>>(1);
		participantData = null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_participant);
		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			participantId = extras.getString(
					ParticipantActivity.KEY_PARTICIPANT_ID);
			this.projectId = extras.getString(ParticipantActivity.KEY_PROJECT_ID);
		}

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding another would duplicate it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new ParticipantFragment()).commit();
		}
		// Loading starts on every creation, including after a configuration change.
		refreshData();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Each id is restored only when the bundle holds it; otherwise the current value is kept.
		if (savedInstanceState.containsKey(ParticipantActivity.KEY_PROJECT_ID)) {
			this.projectId = savedInstanceState
					.getString(ParticipantActivity.KEY_PROJECT_ID);
		}

		if (savedInstanceState
				.containsKey(ParticipantActivity.KEY_PARTICIPANT_ID)) {
			this.participantId = savedInstanceState
					.getString(ParticipantActivity.KEY_PARTICIPANT_ID);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both ids are saved so onRestoreInstanceState can read them back.
		outState.putString(ParticipantActivity.KEY_PARTICIPANT_ID,
				this.participantId);
		outState.putString(ParticipantActivity.KEY_PROJECT_ID, projectId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.participant, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		// About opens a dialog and Up (android.R.id.home) closes the activity. Any other item goes
		// to the superclass, whose answer is returned.
		if (id == R.id.action_about) {
			FragmentManager fm = this.getSupportFragmentManager();
			AboutDialogFragment dialog = new AboutDialogFragment();
			dialog.show(fm, "aboutSelmetor");
		} else if (id == android.R.id.home) {
			this.finish();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Refresh displayed content.
	 */
	protected void refreshData() {
		
		LoaderManager manager = getSupportLoaderManager();
		Loader<Object> loader = manager.getLoader(LOADER_ID);
        // The first call creates the loader, and later calls restart it so it is rebuilt with the
        // current participantId. forceLoad makes it start loading now.
        if (loader == null) {
            manager.initLoader(LOADER_ID, null, this).forceLoad();
        } else {
            manager.restartLoader(LOADER_ID, null, this).forceLoad();
        }
	}

	/*
	 * LoaderCallbacks Callbacks
	 */
	@Override
	public Loader<ParticipantData> onCreateLoader(int id, Bundle args) {
		ParticipantDataLoader loader = new ParticipantDataLoader(this);
		// The loader takes the participant id at creation, so a later change to the field reaches
		// only a restarted loader.
		loader.setParticipantId(participantId);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ParticipantData> loader,
			ParticipantData data) {
		// Cached so attach can hand it to observers that attach later.
		this.participantData = data;
		this.notifyObservers(data);
	}

	@Override
	public void onLoaderReset(Loader<ParticipantData> loader) {
		// nothing to do
	}
	
	/*
	 *  ActivityDataSubject Interface functions
	 */
	@Override
	public void attach(ActivityDataObserver<ParticipantData> observer) {
		this.observers.add(observer);
		// A late observer gets the last loaded data immediately; before any load finishes, it gets
		// nothing until notifyObservers runs.
		if (participantData != null) {
			observer.updateItem(participantData);
		}
	}

	@Override
	public void detach(ActivityDataObserver<ParticipantData> observer) {
		observers.remove(observer);
	}

	@Override
	public void notifyObservers(ParticipantData data) {
		// Observers are updated in the order they were attached.
		for(ActivityDataObserver<ParticipantData> observer: observers) {
			observer.updateItem(data);
		}
	}
}
