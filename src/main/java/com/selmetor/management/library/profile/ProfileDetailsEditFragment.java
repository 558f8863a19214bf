/*
 * Edit screen for a profile's name, title, location, about text and photo. The hosting activity
 * must implement ProfileEditFragmentsContainer and call setProfile first, because onResume draws
 * the photo from the profile before its null check. A photo comes either from the camera, into a
 * temp file under "profiles/" named with a random UUID, or from the gallery, and onActivityResult
 * copies the result in and updates the profile's photo path. getProfileData validates the name and
 * copies the fields into a caller's Profile. onSaveInstanceState stores the edited profile and the
 * temp path so a recreated fragment keeps both.
 */
package com.selmetor.management.library.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.CameraRequestListener;
import com.selmetor.android.photo.GalleryRequestListener;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.UUID;

public class ProfileDetailsEditFragment extends Fragment {

    private static final String VIEW_NAME = "Profile Details Edit View";

    /**
     * Matches temp paths such as "profiles/123e4567-e89b-12d3-a456-426614174000.jpg"; letters,
     * digits and hyphens cover the UUID form.
     */
    private static final String PATTERN_JPG = "profiles\\/[a-zA-Z0-9\\-]+\\.jpg";
    /**
     * MessageFormat fills {0}; this pattern appends ".jpg", while PROF_PIC_DEST below uses the
     * given file name as it is.
     */
    private static final String PROF_PIC_DEST_EXT = "profiles/{0}.jpg";
    private static final String PROF_PIC_DEST = "profiles/{0}";
    private static final String EMPTY = "";
    /**
     * Relative path for the next camera capture, kept across recreation through the "tempPath"
     * bundle entry.
     */
    private String tempPhotoFilePath = EMPTY;
    private Profile profile;
    private CameraRequestListener cameraRequestListener;
    private GalleryRequestListener galleryRequestListener;

    public ProfileDetailsEditFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity must implement ProfileEditFragmentsContainer or this cast throws
        // ClassCastException; the activity is handed this fragment and any saved state.
        ProfileEditFragmentsContainer fragmentsContainer = (ProfileEditFragmentsContainer) getActivity();
        fragmentsContainer.setDetailsFragment(this, savedInstanceState);
        return inflater.inflate(R.layout.profile_edit_details, null);
    }

    /**
     * On an empty name it marks the name box with an error, focuses it and returns false without
     * copying any field into data. When the name is valid, a photo path whose file is not in
     * storage is cleared, so only existing photos are kept.
     */
    public boolean getProfileData(Profile data) {
        boolean valid = true;

        String name = getValueFromTextBox(R.id.editProfileName);
        if(name == null || name.length() == 0) {
            valid = false;
            final TextView textBox = getTextView(R.id.editProfileName);
            textBox.setError(getString(R.string.error_profile_name_missing));
            textBox.requestFocus();
        } else {
            data.setName(name);
            String title = getValueFromTextBox(R.id.editProfileTitle);
            data.setTitle(title);
            String location = getValueFromTextBox(R.id.editProfileLocation);
            data.setLocation(location);
            String about = getValueFromTextBox(R.id.editProfileAbout);
            data.setAbout(about);
            boolean exists = PhotoUtil.doesImageExistInStorage(data.getPhotoPath());
            if(!exists) data.setPhotoPath(EMPTY);
        }
        return valid;

    }

    /**
     * Returns the empty string for null or empty text; the fragment's view must exist, since
     * getTextView returns null without it.
     */
    public String getValueFromTextBox(int textBoxId) {
        String value = EMPTY;
        final TextView textBox = getTextView(textBoxId);
        CharSequence text = textBox.getText();
        if(text != null && text.length() != 0) {
            value = text.toString();
        }
        return value;
    }

    private TextView getTextView(int textBoxId) {
        View view =  getView();
        TextView textBox = null;
        if(view != null)
            textBox = (TextView) view.findViewById(textBoxId);
        return textBox;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The photo is redrawn before the listeners are set up; setupCameraListener then reuses or
        // creates the temp capture path.
        updateImage();
        setupCameraListener();
        setupGalleryListener();
        setupClearImage();
        if(profile != null) updateView();
        hideKeyboard();
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // Keeps the soft keyboard hidden when this window takes focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void updateView() {
        TextView name = getTextView(R.id.editProfileName);
        TextView about = getTextView(R.id.editProfileAbout);
        TextView title = getTextView(R.id.editProfileTitle);
        TextView location = getTextView(R.id.editProfileLocation);

        name.setText(profile.getName());
        about.setText(profile.getAbout());
        title.setText(profile.getTitle());
        location.setText(profile.getLocation());

    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result is used only with RESULT_OK. The capture sits at the external storage
        // root under the temp file's name, and copyFileTo is given that file and the internal
        // destination at the same relative temp path.
        if (PhotoUtil.TAKE_PICTURE == requestCode && resultCode == Activity.RESULT_OK) {
            File imageFileInternal = new File(SelmetorApplication.getDir(), tempPhotoFilePath);
            File imageFileExternal = new File(Environment.getExternalStorageDirectory(), imageFileInternal.getName());
            PhotoUtil.copyFileTo(imageFileExternal, imageFileInternal);
            // The new path is set first so updateImage shows the new photo.
            profile.setPhotoPath(tempPhotoFilePath);
            updateImage();
        }
        // Gallery results are handled whatever the resultCode is; an empty string from
        // copyImageDataToDestination means nothing was stored, and the photo path stays unchanged.
        if (PhotoUtil.RESULT_LOAD_IMAGE == requestCode) {
            String profileImage =
                    PhotoUtil.copyImageDataToDestination(tempPhotoFilePath, data, getActivity());
            if (profileImage.length() != 0) {
                String name = new File(profileImage).getName();
                // e.g. a stored file ".../x.jpg" becomes the photo path "profiles/x.jpg".
                profile.setPhotoPath(MessageFormat.format(PROF_PIC_DEST, name));
                updateImage();
            }
        }

    }

    private void setupCameraListener() {
        View vTakePic = getView().findViewById(R.id.photo_upload_top_camera);
        // A fresh UUID name is made only when needsNewPhotoFileName rejects the current path, so a
        // path restored from saved state is reused.
        if (PhotoUtil.needsNewPhotoFileName(tempPhotoFilePath, PATTERN_JPG)) {
            tempPhotoFilePath =
                    MessageFormat.format(PROF_PIC_DEST_EXT, UUID.randomUUID().toString());
        }
        // The camera writes to the external storage root under the bare file name, and
        // onActivityResult rebuilds the same name from tempPhotoFilePath.
        String imageFileName = new File(tempPhotoFilePath).getName();
        File imageFile =
                new File(Environment.getExternalStorageDirectory(), imageFileName);

        cameraRequestListener = PhotoUtil.setUpCameraRequestListener(imageFile, this);
        vTakePic.setOnClickListener(cameraRequestListener);
    }

    private void setupGalleryListener() {
        View view = getView();
        assert view != null;
        View vGallerySel = view.findViewById(R.id.photo_upload_top_gallery_sel);

        galleryRequestListener = (GalleryRequestListener)
                PhotoUtil.setUpOnGalleryRequestListener(this);
        vGallerySel.setOnClickListener(galleryRequestListener);

    }

    private void setupClearImage() {
        View vDeletePhoto = getView().findViewById(R.id.photo_upload_top_photo_remove);
        // Removing the photo clears the profile's path and the drawn bitmap, then hides the remove
        // button itself.
        vDeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile.setPhotoPath(EMPTY);
                clearImage();
                v.setVisibility(View.GONE);
            }
        });
    }

    private void clearImage() {
        View view = getView();
        assert view != null;
        ImageView imageView = (ImageView) view.findViewById(R.id.editProfileBadge);
        imageView.setImageBitmap(null);
    }

    /**
     * With no path it hides the remove button and stops. Otherwise it draws the file from the app
     * directory only if the file exists, posting the scaling onto the image view's queue, and
     * shows the remove button. A missing file leaves the button as it was.
     */
    private void updateImage() {
        View view = getView();
        assert view != null;
        View vDeletePhoto = view.findViewById(R.id.photo_upload_top_photo_remove);
        String currPhotoPath = profile.getPhotoPath();
        if(currPhotoPath == null || currPhotoPath.length() == 0) {
            vDeletePhoto.setVisibility(View.GONE);
            return;
        }

        File imageFileInternalPath = new File(SelmetorApplication.getDir(), currPhotoPath);
        if (imageFileInternalPath.exists()) {
            final ImageView imageView = (ImageView) view.findViewById(R.id.editProfileBadge);
            final File file = imageFileInternalPath;
            profile.setPhotoPath(currPhotoPath);
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    PhotoUtil.scaleBitmap(file, imageView, true, false);
                }
            });
            vDeletePhoto.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The text boxes are copied into the profile first so typed edits are saved; lastUpdated
        // is set because copyStateToBundle calls getTime on it.
        profile.setName(getValueFromTextBox(R.id.editProfileName));
        profile.setLocation(getValueFromTextBox(R.id.editProfileLocation));
        profile.setAbout(getValueFromTextBox(R.id.editProfileAbout));
        profile.setTitle(getValueFromTextBox(R.id.editProfileTitle));
        profile.setLastUpdated(new Date());
        ProfileCursorUtil util = ProfileCursorUtil.getInstance();
        util.copyStateToBundle(outState, profile);
        // Saved so that a camera result arriving after recreation resolves the same file the
        // capture was told to write.
        outState.putString("tempPath", tempPhotoFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // Restores the temp capture path before onResume decides whether a new one is needed.
            tempPhotoFilePath = savedInstanceState.getString("tempPath");
        }
        SelmetorApplication fa = (SelmetorApplication)getActivity().getApplication();
        // Reports a screen view under VIEW_NAME on each creation of the fragment.
        fa.sendScreenView(VIEW_NAME);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to both listeners when they exist; onResume creates them.
        if(cameraRequestListener != null) {
            cameraRequestListener.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        }
        if(galleryRequestListener != null) {
            galleryRequestListener.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        }

    }
}
