/*
 * Edits a project's name, start and end dates, description and cover photo for
 * ProjectEditorTabbedActivity, which this fragment registers with in onCreateView and which later
 * calls getProjectData to copy validated fields into its Project. Field values live in plain
 * strings that onActivityCreated fills from the saved Bundle or from the activity's project, and
 * each onResume pushes them into the views through refreshView. Camera and gallery results arrive
 * in onActivityResult, are copied under SelmetorApplication.getDir(), and their relative path is
 * parked in the static photoRequest. The next onResume adopts that path as the cover if
 * shouldWeUpdate accepts it.
 */
package com.selmetor.management.library.project;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.CameraRequestListener;
import com.selmetor.android.photo.GalleryRequestListener;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.DatePickerSupportFragment;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ProjectDetailsEditFragment extends Fragment {

    private static final String VIEW_NAME = "Project Edit View";
    private static final String EMPTY = "";

    private static final String KEY_PROJECT_ID = "key_project_Id";
    private static final String KEY_COVER_IMAGE = "coverImageFileName";
    private static final String KEY_TMP_PATH = "key_tmp_path";
    private static final String KEY_PROJ_TITLE = "key_proj_title";
    private static final String KEY_PROJ_START = "key_proj_start";
    private static final String KEY_PROJ_END = "key_proj_end";
    private static final String KEY_PROJ_DESC = "key_description";

    private static final String TAG_PICK_A_DATE = "PickADate";

    /**
     * One picker instance serves both date fields; showDatePickerDialog binds a fresh listener to
     * it on every open, so the chosen date lands in the field whose button was tapped.
     */
    private DatePickerSupportFragment datePicker = new DatePickerSupportFragment();

    private View fragmentView = null;
    private String projectId;

    private TextView dateStarts;
    private TextView dateEnds;
    private TextView projectDescriptionView;
    private String title = EMPTY;
    private String description = EMPTY;
    private String startDate = EMPTY;
    private String endDate = EMPTY;
    /**
     * Relative path such as projs/<projectId>/pics/<uuid>.jpg reserved for the next camera
     * capture. It starts empty so setupCameraListener generates one, and it is saved across
     * recreation so onActivityResult can still locate the captured file.
     */
    private String tempPhotoFilePath = EMPTY;
    /**
     * Relative to SelmetorApplication.getDir(); null or empty means the project has no cover.
     */
    private String coverImagePath;
    private CameraRequestListener cameraRequestListener;
    private GalleryRequestListener galleryRequestListener;

    /**
     * Photo request state shared across fragment instances.
     */
    private static PickPhotoItem photoRequest = new PickPhotoItem();

    @Override
    public void onResume() {
        super.onResume();

        // Don't forget to do before updating the view!
        if (shouldWeUpdate()) {
            // Adopts the photo published by onActivityResult, which runs before onResume when
            // returning from the camera or gallery.
            coverImagePath = photoRequest.filePath;

            // One-time update
            photoRequest.filePath = EMPTY;
            photoRequest.state = EMPTY;
        }

        // Click listeners are bound on every resume, after onCreateView, because these helpers
        // look the buttons up through getView().
        setUpDatePickerForView(R.id.editProjectPickStartDate, R.id.editProjectDateStarts);
        setUpDatePickerForView(R.id.editProjectPickDateEnds, R.id.editProjectDateEnds);

        // Keeps the existing tempPhotoFilePath unless PhotoUtil.needsNewPhotoFileName rejects it,
        // so a rotation while the camera is open does not change the file that onActivityResult
        // will look for.
        setupCameraListener();
        setupGalleryListener();
        setupClearImage();
        refreshView();
        hideKeyboard();
    }

    /**
     * Removing the cover empties both coverImagePath and the shared photoRequest path, so the next
     * onResume cannot bring the removed photo back. The remove button then hides itself until a
     * new cover is shown.
     */
    private void setupClearImage() {
        View clearImageButton = getView().findViewById(R.id.photo_upload_top_photo_remove);

        clearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverImagePath = EMPTY;
                photoRequest.filePath = EMPTY;

                // Clear this so we don't get image on rotation.
                photoRequest.filePath = EMPTY;
                clearImage();
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true only when no gallery pick is pending, the parked path is non-empty, it matches
     * projs/<letters-digits-hyphens>/pics/<letters-digits-hyphens>.jpg, and the file exists under
     * getDir(). For example, projs/ab-12/pics/9f3c.jpg passes the pattern check, while
     * projs/ab/pics/x.png fails it.
     */
    private boolean shouldWeUpdate() {
        // The gallery listener sets "requested" when a pick starts, and onActivityResult replaces
        // it with "updated". Until then, any path left from an earlier pick is ignored.
        if (photoRequest.state == "requested") return false;
        String galleryPath = photoRequest.filePath;
        if (galleryPath == null || galleryPath.length() == 0) return false;

        // If the new file path is in the right format and it exists
        boolean notValid = PhotoUtil.needsNewPhotoFileName(galleryPath, "projs\\/[a-zA-Z0-9\\-]+\\/pics\\/[a-zA-Z0-9\\-]+\\.jpg");
        if (notValid) return false;

        // Paths are relative to SelmetorApplication.getDir(), so the same relative path is what
        // gets stored on the project.
        File file = new File(SelmetorApplication.getDir(), galleryPath);
        if (!file.exists()) return false;

        return true;
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // Don't display the keyboard by default.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Shows the cached strings rather than the project, so it must run after onActivityCreated has
     * filled them.
     */
    private void refreshView() {

        setValueForTextBox(R.id.editProjectName, title);
        setValueForTextBox(R.id.editProjectDateEnds, endDate);
        setValueForTextBox(R.id.editProjectDateStarts, startDate);
        setValueForTextBox(R.id.editProjectDescription, description);

        updateCoverImage();
    }

    /**
     * A null date clears the field, because getDateText returns EMPTY.
     */
    public void setDateForTextBox(int viewId, DateFormat df, Date date) {
        String format = getDateText(df, date);
        setValueForTextBox(viewId, format);
    }

    public String getDateText(DateFormat df, Date date) {
        if (date == null) {
            return EMPTY;
        }

        String format = df.format(date);
        return format;
    }

    /**
     * Uses getView(), so it works only while the fragment's view exists.
     */
    public void setValueForTextBox(int id, String text) {
        TextView textView = (TextView)getView().findViewById(id);
        textView.setText(text);
    }

    private void setupGalleryListener() {
        View view = getView().findViewById(R.id.photo_upload_top_gallery_sel);
        // Marking the request at action begin stops shouldWeUpdate from adopting a stale path
        // while the gallery is open.
        galleryRequestListener = new GalleryRequestListener(this) {
            @Override
            public void onActionBegin() {
                photoRequest.state = "requested";
            }
        };
        view.setOnClickListener(galleryRequestListener);
    }

    private void setupCameraListener() {
        View takePicButton = getView().findViewById(R.id.photo_upload_top_camera);

        if (needsNewPhotoFileName()) {
            // For projectId p1 this gives projs/p1/pics/<random uuid>.jpg.
            tempPhotoFilePath = MessageFormat.format("projs/{0}/pics/{1}.jpg", projectId, UUID.randomUUID().toString());
        }

        // The camera writes only the file name to the external storage root. onActivityResult
        // copies that file to the full relative path under getDir().
        String fileName = new File(tempPhotoFilePath).getName();
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        cameraRequestListener = PhotoUtil.setUpCameraRequestListener(file, this);
        takePicButton.setOnClickListener(cameraRequestListener);
    }

    private boolean needsNewPhotoFileName() {
        return PhotoUtil.needsNewPhotoFileName(tempPhotoFilePath, "projs\\/[a-zA-Z0-9\\-]+\\/pics\\/[a-zA-Z0-9\\-]+\\.jpg");
    }

    private void setUpDatePickerForView(int srcIcon, int targetView) {
        ImageButton button = (ImageButton)getView().findViewById(srcIcon);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(targetView);
            }
        };

        button.setOnClickListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering with the host below requires it to be a ProjectEditorTabbedActivity;
        // otherwise the cast fails.
        fragmentView = inflater.inflate(R.layout.project_details_edit, container);

        ProjectEditorTabbedActivity activity = (ProjectEditorTabbedActivity)getActivity();
        activity.setDetailsFragment(this);

        // Must follow the inflate, because getTextView searches fragmentView.
        initViewPointers();
        return fragmentView;
    }

    /**
     * Copies fields in this order: name, cover, start date, end date, description. It stops at the
     * first invalid one, marks that view with an error, focuses it and returns false. Fields
     * copied before the failure stay on the project, so a valid name followed by an unparsable
     * start date still leaves the new name set.
     */
    public boolean getProjectData(Project project) {
        String name = getValueFromTextBox(R.id.editProjectName).trim();

        if (name == null || name.length() == 0) {
            TextView textView = getTextView(R.id.editProjectName);
            textView.setError(getString(R.string.error_name_missing));
            textView.requestFocus();
            return false;
        }

        project.setName(name);

        // If the file is missing under getDir(), the project keeps whatever cover path it already
        // had.
        if (doesCoverImageExist(coverImagePath)) {
            project.setCoverImageFilePath(coverImagePath);
        }

        // This is the same locale short-date format that onActivityCreated uses to display the
        // dates, so a displayed date parses back to the same day.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        String startDate = getValueFromTextBox(R.id.editProjectDateStarts);
        // An empty date field leaves the project's existing date unchanged.
        if (startDate != null && startDate.length() != 0) {
            try {
                Date date = dateFormat.parse(startDate);
                project.setStartDate(date);

            } catch (ParseException ex) {
                // The message shows the expected pattern, so the cast assumes the locale format is
                // a SimpleDateFormat.
                dateStarts.setError(getString(R.string.error_date_format, ((SimpleDateFormat)dateFormat).toPattern(), getString(R.string.error_pick_datepicker)));
                dateStarts.requestFocus();
                return false;
            }
        }

        String endDate = getValueFromTextBox(R.id.editProjectDateEnds);
        if (endDate != null && endDate.length() != 0) {
            try {
                Date date = dateFormat.parse(endDate);
                project.setEndDate(date);

            } catch (ParseException ex) {
                dateEnds.setError(getString(R.string.error_date_format, ((SimpleDateFormat)dateFormat).toPattern(), getString(R.string.error_pick_datepicker)));
                dateEnds.requestFocus();
                return false;
            }
        }

        // The description is copied even when empty, so clearing the field clears it on the
        // project.
        project.setDescription(projectDescriptionView.getText().toString());

        return true;
    }

    private boolean doesCoverImageExist(String photoPath) {
        File file = new File(SelmetorApplication.getDir(), photoPath);
        return file.exists();
    }

    private void initViewPointers() {
        dateStarts = getTextView(R.id.editProjectDateStarts);
        dateEnds = getTextView(R.id.editProjectDateEnds);
        projectDescriptionView = getTextView(R.id.editProjectDescription);
    }

    public void showDatePickerDialog(int viewId) {
        TextView textView = getTextView(viewId);
        // The current text seeds the picker's initial date. Adding the view id to the tag lets
        // onActivityCreated find each field's picker after recreation.
        textView.clearFocus();
        String dueDateText = getValueFromTextBox(viewId);

        FragmentManager fragmentManager = getFragmentManager();
        setDatePickerListener(textView, datePicker);
        datePicker.setupDatePicker(dueDateText);

        FragmentTransaction ft = fragmentManager.beginTransaction();

        String tagDate = TAG_PICK_A_DATE + viewId;
        datePicker.show(ft, tagDate);
    }

    public void setDatePickerListener(TextView textView, DatePickerSupportFragment datePickerFragment) {
        ProjectDateSetListener listener = new ProjectDateSetListener();
        listener.setView(textView);
        datePickerFragment.setListener(listener);
    }

    /**
     * Returns EMPTY, never null, for a blank view, so callers can test the length directly.
     */
    public String getValueFromTextBox(int id) {
        TextView textView = getTextView(id);

        CharSequence text = textView.getText();
        if (text == null || text.length() == 0) {
            return EMPTY;
        }

        return text.toString();
    }

    private TextView getTextView(int id) {
        TextView textView = (TextView) fragmentView.findViewById(id);
        return textView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful capture whose file exists publishes a new photo path.
        if (PhotoUtil.TAKE_PICTURE == requestCode && resultCode == Activity.RESULT_OK) {
            // Camera result: a cancelled capture is ignored, even if an earlier capture left the
            // file behind.
            String fileName = new File(tempPhotoFilePath).getName();
            File inFile = new File(Environment.getExternalStorageDirectory(), fileName);

            boolean exists = inFile.exists();
            if (exists) {
                // The copy goes to the full relative path under getDir(), which is also the value
                // later stored on the project.
                File destfile = new File(SelmetorApplication.getDir(), tempPhotoFilePath);
                PhotoUtil.copyFileTo(inFile, destfile);

                photoRequest.filePath = tempPhotoFilePath;
                photoRequest.state = "updated";
            }
        }
        else if (PhotoUtil.RESULT_LOAD_IMAGE == requestCode) {
            // Gallery results are handled whatever the result code; a photo is published only when
            // copyImageDataToDestination returns a non-empty path.
            String updatedPath = PhotoUtil.copyImageDataToDestination(tempPhotoFilePath, data, getActivity());

            if (updatedPath.length() > 0) {
                // The copied file's name replaces the UUID name, so updatedPath .../abc.jpg gives
                // projs/p1/pics/abc.jpg. setupCameraListener keeps this path for the next capture
                // if it still matches the pattern.
                tempPhotoFilePath = MessageFormat.format("projs/{0}/pics/{1}", projectId, new File(updatedPath).getName());

                photoRequest.filePath = tempPhotoFilePath;
                photoRequest.state = "updated";
            }
        }
    }

    private void clearImage() {
        ImageView view = (ImageView)getView().findViewById(R.id.editProjectCoverImage);
        view.setImageBitmap(null);
    }

    /**
     * Hides the remove button when there is no path. When the path is set but the file is missing,
     * it returns and leaves the button as it was. Otherwise it scales the bitmap in a posted
     * runnable, so the work runs later on the UI thread instead of during this resume.
     */
    private void updateCoverImage() {
        View view = getView();

        final View clearImageButton = view.findViewById(R.id.photo_upload_top_photo_remove);

        if (coverImagePath == null || coverImagePath.length() == 0) {
            clearImageButton.setVisibility(View.GONE);
            return;
        }

        final File file = new File(SelmetorApplication.getDir(), coverImagePath);
        if (!file.exists()) {
            return;
        }

        final ImageView imageView = (ImageView)view.findViewById(R.id.editProjectCoverImage);
        imageView.post(new Runnable() {
            @Override
            public void run() {
                PhotoUtil.scaleBitmap(file, imageView, true, false);
            }
        });

        clearImageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Typed edits are read back into the fields first, so they survive recreation instead of
        // being overwritten by the values loaded earlier.
        title = getValueFromTextBox(R.id.editProjectName);
        startDate = getValueFromTextBox(R.id.editProjectDateStarts);
        endDate = getValueFromTextBox(R.id.editProjectDateEnds);
        description = getValueFromTextBox(R.id.editProjectDescription);

        outState.putString(KEY_PROJECT_ID, projectId);
        outState.putString(KEY_COVER_IMAGE, coverImagePath);
        outState.putString(KEY_TMP_PATH, tempPhotoFilePath);

        outState.putString(KEY_PROJ_TITLE, title);
        outState.putString(KEY_PROJ_START, startDate);
        outState.putString(KEY_PROJ_END, endDate);
        outState.putString(KEY_PROJ_DESC, description);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoration runs after onCreateView, so dateStarts and dateEnds already exist. Any
        // picker still shown under its tag gets a listener that writes into the new text views.
        if (savedInstanceState != null) {
            projectId = savedInstanceState.getString(KEY_PROJECT_ID);
            coverImagePath = savedInstanceState.getString(KEY_COVER_IMAGE);

            title = savedInstanceState.getString(KEY_PROJ_TITLE);
            startDate = savedInstanceState.getString(KEY_PROJ_START);
            endDate = savedInstanceState.getString(KEY_PROJ_END);
            description = savedInstanceState.getString(KEY_PROJ_DESC);

            tempPhotoFilePath = savedInstanceState.getString(KEY_TMP_PATH);

            FragmentManager fragmentManager = getFragmentManager();
            DatePickerSupportFragment fragment = (DatePickerSupportFragment)fragmentManager.findFragmentByTag(TAG_PICK_A_DATE + R.id.editProjectDateStarts);
            if (fragment != null) {
                setDatePickerListener(dateStarts, fragment);
            }

            fragment = (DatePickerSupportFragment)fragmentManager.findFragmentByTag(TAG_PICK_A_DATE + R.id.editProjectDateEnds);
            if (fragment != null) {
                setDatePickerListener(dateEnds, fragment);
            }
        }
        else {
            // On first creation, fields come from the activity's project, with dates formatted in
            // the locale format that getProjectData later parses.
            FragmentActivity activity = getActivity();

            Project project = ((ProjectEditorTabbedActivity)activity).getProject();

            title = project.getName();
            projectId = project.getProjectId();

            DateFormat df = android.text.format.DateFormat.getDateFormat(activity);
            startDate = this.getDateText(df, project.getStartDate());
            endDate = this.getDateText(df, project.getEndDate());

            description = project.getDescription();
            coverImagePath = project.getCoverImageFilePath();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report the screen view.
        SelmetorApplication application = (SelmetorApplication)getActivity().getApplication();
        // This is sent on every creation, including recreation after rotation.
        application.sendScreenView(VIEW_NAME);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (cameraRequestListener != null) {
            cameraRequestListener.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        }

        if (galleryRequestListener != null) {
            galleryRequestListener.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * filePath holds a relative path under getDir(); state takes the values "", "requested" and
     * "updated".
     */
    protected static class PickPhotoItem {
        public String filePath = EMPTY;
        public String state = EMPTY;
    }

    private final class ProjectDateSetListener implements DatePickerDialog.OnDateSetListener {

        private TextView textView;

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Receives the month from DatePickerDialog, which is zero-based, and writes the
            // formatted date into the bound text view.
            DatePickerSupportFragment.setDateTextView(textView, year, monthOfYear, dayOfMonth);
        }

        public void setView(TextView textView) {
            this.textView = textView;
        }
    }
}
