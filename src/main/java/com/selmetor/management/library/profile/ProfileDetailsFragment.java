/*
 * Shows the current user's profile and keeps it up to date. A loader filtered by the stored
 * current user id delivers a Profile to onLoadFinished, which keeps it in the profile field and
 * passes it to updateView. updateView shows either the details and photo or the empty panel with
 * its new button. A content observer on the profile provider URI restarts the loader whenever the
 * provider reports a change, and onResume reloads as well. The edit menu item and the new button
 * both open the editor activity with the loaded values as extras, and tapping the photo opens it
 * full screen.
 */
package com.selmetor.management.library.profile;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.ImageFullscreen;

import java.io.File;

public class ProfileDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Profile> {
    private static final String VIEW_NAME = "Profile Details View";
    /**
     * The same id is used by initLoader here and by refreshData, so getLoader can find the loader
     * that is already running.
     */
    private static final int LOADER_ID = 2;
    /**
     * Starts as an empty Profile so the edit and new handlers have something to read before the
     * first load finishes; each onLoadFinished replaces it.
     */
    private Profile profile = new Profile();
    /**
     * Kept so that onDestroyView can unregister the same observer instance.
     */
    private ContentObserver observer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Creates the loader, or reconnects to an existing one with this id; results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        // The handler brings onChange to the main thread, where refreshData restarts the loader.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refreshData();
            }
        };
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Passing true for notifyForDescendants means changes on child URIs, such as a single
        // row's URI, also trigger onChange.
        contentResolver.registerContentObserver(ProfileContentProvider.CONTENT_URI, true, observer);
    }


    /**
     * Starts the profile loader, or restarts it when it already exists.
     */
    public void refreshData() {
        android.support.v4.app.LoaderManager loaderManager = getLoaderManager();
        // getLoader returns null when no loader with this id has been started in this
        // LoaderManager.
        Loader<Profile> loader = loaderManager.getLoader(LOADER_ID);
        if (loader == null) {
            loaderManager.initLoader(LOADER_ID, null, this);
        } else {
            // restartLoader discards the current load and calls onCreateLoader again, so the
            // current user id is read afresh for the new query.
            loaderManager.restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the edit item never appears.
        setHasOptionsMenu(true);

        SelmetorApplication application = (SelmetorApplication) getActivity().getApplication();
        // Reports one screen view under the fixed name VIEW_NAME each time the fragment is
        // created.
        application.sendScreenView(VIEW_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_view_details, null);
        // Touches are dropped while another visible window covers this view.
        view.setFilterTouchesWhenObscured(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // launch the edit activity and hand the values to it
        if (itemId == R.id.profile_edit) {
            SelmetorApplication.sendEvent(this, "Profile", "ProfileEdit", "Edit Profile CLicked");
            Intent intent = new Intent(getActivity(), ProfileEditorActivity.class);
            // The transition is computed before the activity starts; below API 16 it is null.
            Bundle options = getAnimationBundle(R.id.profile_view_cont);
            // These extra keys must match the ones the editor reads from its extras; the
            // new-button handler in onResume sends the same set.
            intent.putExtra("_id", profile.getId());
            intent.putExtra("profile_name", profile.getName());
            intent.putExtra("profile_about", profile.getAbout());
            intent.putExtra("profile_location", profile.getLocation());
            intent.putExtra("profile_serverId", profile.getPersonId());
            intent.putExtra("profile_photopath", profile.getPhotoPath());
            intent.putExtra("profile_title", profile.getTitle());
            intent.putExtra("profile_syncStatus", profile.getSyncStatus());
            startActivity(intent, options);

            // Returning true marks the item as handled, so it is not passed on.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivity(Intent intent, Bundle options) {
        // The options bundle is only honoured from API 16 (Jelly Bean) on; older devices start the
        // activity without the transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().startActivity(intent, options);
        } else {
            getActivity().startActivity(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Bundle getAnimationBundle(int resId) {
        Bundle options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Needs the fragment's view to exist, so it can only be called between onCreateView
            // and onDestroyView.
            View view = getView().findViewById(resId);
            int left = Math.round(view.getX());
            int top = Math.round(view.getY());
            int width = view.getWidth();
            int height = view.getHeight();

            ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, left, top, width, height);
            options = opts.toBundle();
        }
        return options;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so changes saved in the editor show when this screen comes back.
        refreshData();
        final View topView = getView();
        Button newButton = (Button) topView.findViewById(R.id.newTemplateActionNewButton);
        // findViewById returns null when the layout has no such button; in that case no listener
        // is set.
        if (newButton != null) {
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelmetorApplication.sendEvent(ProfileDetailsFragment.this, "Profile", "ProfileNew", "New Profile Clicked");
                    Intent intent = new Intent(getActivity(), ProfileEditorActivity.class);
                    Bundle options = getAnimationBundle(R.id.profile_view_cont);
                    intent.putExtra("_id", profile.getId());
                    intent.putExtra("profile_name", profile.getName());
                    intent.putExtra("profile_about", profile.getAbout());
                    intent.putExtra("profile_location", profile.getLocation());
                    intent.putExtra("profile_serverId", profile.getPersonId());
                    intent.putExtra("profile_photopath", profile.getPhotoPath());
                    intent.putExtra("profile_title", profile.getTitle());
                    intent.putExtra("profile_syncStatus", profile.getSyncStatus());
                    startActivity(intent, options);
                }
            });
        }
        View mugShot = topView.findViewById(R.id.profile_mugshot);
        mugShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the fragment's user visible hint is false.
                boolean userVisibleHint = ProfileDetailsFragment.this.getUserVisibleHint();
                if (userVisibleHint) {
                    SelmetorApplication.sendEvent(ProfileDetailsFragment.this, "Profile", "ProfileImageClick", "Clicked Profile Image");
                    launchImageActivity();
                }
            }
        });
    }

    protected void launchImageActivity() {
        String path = profile.getPhotoPath();
        // Nothing happens unless the photo path refers to an image that exists in storage.
        boolean fileExist = PhotoUtil.doesImageExistInStorage(path);

        if (fileExist) {

            // The last argument joins the text "Profile // " with the profile name.
            Intent intent = ImageFullscreen.getIntentToLaunch(getActivity(), path, profile.getName(), profile.getAbout(), "Profile // " + profile.getName());
            View view = getView();
            View viewImage = view.findViewById(R.id.profile_mugshot);
            Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom(viewImage);
            startActivity(intent, bundle);
        }
    }

    @Override
    public Loader<Profile> onCreateLoader(int i, Bundle bundle) {
        FragmentActivity activity = getActivity();
        ProfileLoader loader = new ProfileLoader(activity);
        String currentUserId = ApplicationSettings.getCurrentUserId(activity);
        // Matches profile_serverId against the current user id; sqlEscapeString quotes and escapes
        // the value, and String.valueOf turns a null id into the text null, so the query then
        // looks for 'null'.
        loader.setWhere("profile_serverId=" + DatabaseUtils.sqlEscapeString(String.valueOf(currentUserId)));
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Profile> loader, Profile profile) {
        // Replaces the held profile, so the menu and button handlers send the freshly loaded
        // values.
        this.profile = profile;
        updateView(profile);
    }

    /**
     * Nothing is released here: the last profile and the views showing it stay as they are.
     */
    @Override
    public void onLoaderReset(Loader<Profile> loader) {

    }

    /**
     * A null or empty name counts as no profile: the details container is hidden and the panel for
     * creating one is shown. Otherwise each text view is filled, and the photo is loaded from the
     * app directory, or a default person image is used when no photo path is set.
     */
    private void updateView(Profile profile) {
        String name = profile.getName();
        View view = getView();
        View contView = view.findViewById(R.id.profile_content_cont);
        View noContView = view.findViewById(R.id.newTemplateActionNewCont);
        if (name == null || name.length() == 0) {
            contView.setVisibility(View.GONE);
            noContView.setVisibility(View.VISIBLE);
        } else {
            contView.setVisibility(View.VISIBLE);
            noContView.setVisibility(View.GONE);

            TextView location = (TextView) view.findViewById(R.id.profile_location);
            TextView aboutme = (TextView) view.findViewById(R.id.profile_aboutme_text);
            TextView title = (TextView) view.findViewById(R.id.profile_text_title);
            TextView textName = (TextView) view.findViewById(R.id.profile_text_name);
            final ImageView badge = (ImageView) view.findViewById(R.id.profile_mugshot);

            location.setText(profile.getLocation());
            aboutme.setText(profile.getAbout());
            title.setText(profile.getTitle());
            textName.setText(profile.getName());

            final String photoPath = profile.getPhotoPath();
            if (photoPath != null && photoPath.length() != 0) {
                // Posted to the image view's queue, so the scaling runs on the main thread after
                // the current work there has finished.
                badge.post(new Runnable() {
                    @Override
                    public void run() {
                        File dir = SelmetorApplication.getDir();
                        // The stored photo path is resolved relative to the directory returned by
                        // SelmetorApplication.getDir.
                        File file = new File(dir, photoPath);
                        PhotoUtil.scaleBitmap(file, badge, false, false);
                    }
                });


            } else {
                badge.setImageDrawable(getResources().getDrawable(R.drawable.large_person));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Balances the registration in onActivityCreated; without it the provider would keep
        // notifying a fragment whose view is gone.
        contentResolver.unregisterContentObserver(observer);
    }
}
