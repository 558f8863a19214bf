package com.selmetor.management.library.work;

import android.os.Bundle;
import android.view.MenuItem;

import com.selmetor.management.library.AssignmentDetailFragment;
import com.selmetor.management.library.R;

/**
 * Shell activity containing nothing more than an
 * {@link AssignmentDetailFragment}.
 */
public class WorkDetailActivity extends WorkAbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assignment_detail);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        // Title cleared so the action bar shows no text above the detail fragment.
        getActionBar().setTitle("");

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Forwards the item id from the launching intent; null when the extra is absent.
			arguments.putString("item_id", getIntent().getStringExtra("item_id"));
			AssignmentDetailFragment fragment = new AssignmentDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction().add(R.id.assignment_detail_container, fragment).commit();
		}

		// setup loader and content change listener for this activity
		setupLoaders(savedInstanceState);
		setupContentObservers();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this activity.
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

}
