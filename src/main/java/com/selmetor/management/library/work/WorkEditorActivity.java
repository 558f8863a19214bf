/*
 * Edits one work in a two-page pager, with details on page 0 and description on page 1. The
 * project id comes from the intent extras. When the extras also carry "_id", the work's stored
 * fields are read from them and the same Work object is passed to both pages. On Done, each page
 * writes its values back into that object, and then it is either inserted as a new work with a
 * fresh id and an assignment for its creator, or updated in place. Cancel closes the screen
 * without saving and Up goes to the parent screen.
 */
package com.selmetor.management.library.work;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.R;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * <p>Entry point activity to launch the work fragment edit tabbed screen.</p>
 */
public class WorkEditorActivity extends FragmentActivity {

	/**
	 * Both page fragments are created with the activity and returned by the pager; when the pager
	 * reuses restored fragments they replace these, so data can be pushed into them and read back on Done.
	 */
	private WorkDetailsEditFragment workDetailsEditFragment = new WorkDetailsEditFragment();
	private WorkDescriptionEditFragment workDescriptionEditFragment = new WorkDescriptionEditFragment();

	/**
	 * One shared Work instance: filled from the intent, handed to both pages, filled back from
	 * them and then written to storage.
	 */
	private Work work = new Work();
	/**
	 * Sync status values written to the work: "new" for rows not yet synced and "update" for
	 * changed ones.
	 */
	private static final String NEW = "new";
	private static final String DIRTY = "update";
	
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_editor);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.projectTopPager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// With no extras the work stays empty and no project id is set.
		if( extras != null ) {
			work.setProjectId(extras.getString("work_projectId"));
			
			if( extras.containsKey("_id") ) {
				getDataFromIntent();
				updateFragments();
			}
		}

	}

	private void updateFragments() {
		
		workDetailsEditFragment.setWork(work);
		workDescriptionEditFragment.setWork(work);
		
	}

	private void getDataFromIntent() {
		
		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		WorkCursorUtil workCursorUtil = WorkCursorUtil.getInstance();
		// WorkCursorUtil copies the work fields carried in the extras into work.
		workCursorUtil.extractFromBundle(extras, work );
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_work_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up, cancel and done all report the item as handled, including done when validation
		// fails; other items go to the superclass.
		boolean rtnVal = false;
		
		switch( item.getItemId() ) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            rtnVal = true;
            break;
	    default:
	        if(item.getItemId() == R.id.work_edit_cancel ) {
	            finish();
	            return true;
            } else if( item.getItemId() == R.id.work_edit_done ) {

                // Save and close happen only when the details page accepts its input; otherwise
                // the pager moves to that page and the screen stays open.
                rtnVal = getDataFromViews();
                
                if( rtnVal ) {
                    commitData();
                    
                    finish();
                }
                return true;
            }
	        
            rtnVal = super.onOptionsItemSelected(item);
	}
		
        return rtnVal;
    }

	public void commitData() {

	    // An id below 1 means the work has no database row yet, so the insert path runs.
	    long id = work.getId();
	    ContentResolver cr = getContentResolver();

	    // ==============================================================
        // It's NEW!?!
        // ==============================================================
		if( id < 1 ) {
		    String uuid = UUID.randomUUID().toString();
		    work.setStatus(NEW);
			work.setWorkId(uuid);
			
			String currentUserId = ApplicationSettings.getCurrentUserId(getApplicationContext());
			work.setCreatedById(currentUserId);

			WorkCursorUtil cursorUtil = WorkCursorUtil.getInstance();
			
			cursorUtil.insertItemInBackground( cr, work );

			// the creator is assigned to the new work
			Assignment assignment = new Assignment();
            assignment.setAssignmentId(UUID.randomUUID().toString());
            assignment.setAssignedById(currentUserId);
            assignment.setPersonId(currentUserId);
            assignment.setStatus("reviewed");
            assignment.setSyncStatus(NEW);
            assignment.setAssignedOn(new Date());
            assignment.setWorkId(work.getWorkId());
            assignment.setNotified("yes");
			
			BaseCursorUtil<Assignment> baseCursorUtil = AssignmentCursorUtil.getInstance();
			baseCursorUtil.insertItemInBackground(cr, assignment);
			
		} else {
		    String status = work.getStatus();

		    boolean isNew = NEW.equals(status);

		    // A work that was never synced stays "new"; any other status, including null, becomes
		    // "update".
		    status = isNew ? NEW : DIRTY;

		    work.setStatus( status );
			work.setLastUpdate( new Date() );
			
			WorkCursorUtil workCursorUtil = WorkCursorUtil.getInstance();
			ContentValues contentValues = workCursorUtil.getContentValues(work);
			// Only the row with this local _id is updated.
			cr.update(WorkContentProvider.CONTENT_URI, contentValues, "_id=" + id, null);
						
		}
		
	}

	private boolean getDataFromViews() {
		boolean rtnVal = false;
		
		// The description page is read only after the details page accepts its input.
		if( ! workDetailsEditFragment.getWorkData(work) ) {
			mViewPager.setCurrentItem(0);
		} else {
			workDescriptionEditFragment.getWorkData(work);
			rtnVal = true;
		}
		
		return rtnVal;
	}
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// getItem is called to instantiate the fragment for the given page.
			if( position == 0 ) {
				fragment = workDetailsEditFragment;
			} else if(1 == position) {
				fragment = workDescriptionEditFragment;				
			}
			
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a fragment restored by the FragmentManager rather than one
			// from getItem; it is cast to the type for its position.
			Object item = super.instantiateItem(container, position);
			if( position == 0 ) {
				workDetailsEditFragment = (WorkDetailsEditFragment) item;
			} else if(1 == position) {
				workDescriptionEditFragment = (WorkDescriptionEditFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			// This matches the two positions getItem handles; any other position would give a null
			// fragment.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String rtnVal;
			// Titles are upper-cased with the default locale's rules.
			Locale l = Locale.getDefault();
			
			switch (position) {
			case 0:
				rtnVal = getString(R.string.title_work_details).toUpperCase(l);
				break;
			case 1:
				rtnVal = getString(R.string.title_work_description).toUpperCase(l);
				break;
			default: 
				rtnVal = null;
				break;
			}
			
			return rtnVal;
		}
	}
}
