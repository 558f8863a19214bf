/*
 * Hosts the profile editor, a one-page pager holding the details edit fragment. That fragment
 * registers through setDetailsFragment and is given this activity's profile. The profile is filled
 * from the intent extras, or from saved state when there are no extras, and is written to the
 * bundle in onSaveInstanceState. On done, the profile is inserted or updated in the profile
 * provider for the current user, and its photo gets a file record marked new. A sync is then
 * requested if any users are registered, and the activity closes.
 */
package com.selmetor.management.library.profile;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;

import java.io.File;
import java.util.Date;

public class ProfileEditorActivity extends AppCompatActivity implements ProfileEditFragmentsContainer {

    /**
     * Sync status for records not yet sent; on update, a profile already marked with it keeps it
     * instead of becoming update.
     */
    private static final String NEW = "new";
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private Profile profile = new Profile();
    /**
     * Set by setDetailsFragment; handleDoneClick needs it set before any done click.
     */
    ProfileDetailsEditFragment profileDetailsEditFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_editor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.projectTopPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        View fabDone = findViewById(R.id.profile_editor_button_done);
        fabDone.setOnClickListener(getDoneClickListener());
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // Saved state is used here only when the intent carries no extras; when extras exist they
        // are read even on recreation, and setDetailsFragment can then apply saved state over
        // them.
        if (extras == null && savedInstanceState != null) {
            ProfileCursorUtil.getInstance().extractFromBundle(savedInstanceState, profile);
        } else {
            getDataFromIntent();
        }

    }

    @NonNull
    private View.OnClickListener getDoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDoneClick();
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the profile fields so onCreate or setDetailsFragment can restore them after
        // recreation.
        ProfileCursorUtil.getInstance().copyStateToBundle(outState, profile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();

        if (R.id.profile_edit_cancel == id) {
            // Cancel drops the edits and goes to the parent activity declared for this one.
            NavUtils.navigateUpFromSameTask(this);
            processed = true;
        } else if (R.id.profile_edit_done == id) {
            processed = handleDoneClick();
        }

        // Any other item returns false and is left unhandled; the superclass method is not
        // consulted.
        return processed;
    }

    /**
     * Stores the edited profile and its photo record, requests a sync and closes the editor.
     *
     * @return always true
     */
    public boolean handleDoneClick() {
        boolean processed = true;
        // The shared profile is passed to the fragment; when this returns false, nothing is saved
        // and the editor stays open.
        boolean profileData = profileDetailsEditFragment.getProfileData(profile);
        if (profileData) {

            String userId = ApplicationSettings.getCurrentUserId(getApplicationContext());

            String where = BaseCursorUtil.getWhereEqualToString("profile_serverId", userId);

            // Looks for an existing row for the current user: no rows means insert, otherwise the
            // first row is updated.
            Profile[] items = ProfileCursorUtil.getInstance().getItems(getContentResolver(), where);
            profile.setPersonId(userId);
            ContentResolver contentResolver = getContentResolver();
            if (items.length < 1) {
                profile.setSyncStatus(NEW);
                profile.setLastUpdated(new Date());
                ProfileCursorUtil.getInstance().insertItem(contentResolver, profile);
                SelmetorApplication.sendEvent(this, "Profile", "ProfileNewCreated", "New Profile Created");
            } else {
                String syncStatus = profile.getSyncStatus();
                String newSyncStatus;
                // A profile already marked new stays new; any other status, null included, becomes
                // update.
                if (NEW.equals(syncStatus)) {
                    newSyncStatus = NEW;
                } else {
                    newSyncStatus = "update";
                }
                profile.setSyncStatus(newSyncStatus);
                profile.setLastUpdated(new Date());
                where = "_id=" + items[0].getId();
                ProfileCursorUtil.getInstance().updateItem(contentResolver, profile, where);
                SelmetorApplication.sendEvent(this, "Profile", "ProfileEditDone", "Edit Profile Done");
            }

            FileObjectCursorUtil instance = FileObjectCursorUtil.getInstance();
            String photoPath = profile.getPhotoPath();

            if (photoPath != null && photoPath.length() != 0) {
                // Only the file name part of the photo path is used as the file record id; for
                // example, the path a/b/p1.jpg gives fileid p1.jpg.
                File file = new File(photoPath);
                String name = file.getName();
                where = BaseCursorUtil.getWhereEqualToString("fileid", name);
                FileObject[] items1 = instance.getItems(contentResolver, where);
                // An existing record for that file name is marked new again with a fresh date;
                // otherwise a new record is created, owned by this person and typed with the
                // Profile class's canonical name.
                if (items1.length > 0) {
                    FileObject fileObject = items1[0];
                    fileObject.setSyncStatus(NEW);
                    fileObject.setLastUpdated(new Date());
                    instance.updateItem(contentResolver, fileObject, where);

                } else {
                    FileObject fileObject = new FileObject();
                    fileObject.setFileId(name);
                    fileObject.setOwnerId(profile.getPersonId());
                    fileObject.setOwnerType(Profile.class.getCanonicalName());
                    fileObject.setSyncStatus(NEW);
                    fileObject.setRelativeFilePath(photoPath);
                    fileObject.setLastUpdated(new Date());
                    instance.insertItem(contentResolver, fileObject);
                }
            }


            // A sync is only requested when some user is registered; the handler's callback just
            // logs the messages it gets.
            if (ApplicationSettings.areThereAnyRegisteredUsers(this)) {
                Handler handler = new Handler(new OnError());
                Synchronization.handleSyncRequest(this, handler, 0, true);
            }
            // Closes the editor after a successful save, whether or not a sync was requested.
            finish();
        }
        return processed;
    }

    /**
     * Logs each message from the sync request at verbose level; returning false lets the Handler's
     * own handleMessage run as well.
     */
    private final class OnError implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            Log.v("ProfileEdit", message.toString());
            return false;
        }
    }

    /**
     * Fills the profile from the launch extras, such as those sent by the details screen.
     */
    private void getDataFromIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        ProfileCursorUtil.getInstance().extractFromBundle(bundle, profile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_profile_editor, menu);
        return true;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 exists; getCount returns 1, so the pager asks for no other position.
            switch (position) {
                case 0:
                    return new ProfileDetailsEditFragment();

                default:
                    throw new UnsupportedOperationException("No other tab is available!");
            }

        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final String title;
            switch (position) {
                case 0:
                    title = getString(R.string.title_profile_basic_edit);
                    break;
                default:
                    title = null;
            }
            return title;
        }
    }

    @Override
    public void setDetailsFragment(ProfileDetailsEditFragment detailsFragment, Bundle savedInstanceState) {
        // Saved state, when present, overrides what onCreate loaded, and then the fragment is
        // given this activity's profile to edit.
        profileDetailsEditFragment = detailsFragment;
        if (savedInstanceState != null) {
            ProfileCursorUtil.getInstance().extractFromBundle(savedInstanceState, profile);
        }
        profileDetailsEditFragment.setProfile(profile);
    }
}
