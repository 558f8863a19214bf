/*
 * Runs one questionnaire step in which the user attaches a single photo, taken with the camera or
 * picked from the gallery, and types a caption header and details. Camera and gallery results
 * arrive in onActivityResult, which copies the image under SelmetorApplication.getDir() and parks
 * its relative path in the static photoRequest. The next onResume checks that path with
 * shouldWeUpdate and moves it into photoPath. Click listeners are attached in onResume and
 * detached in onPause, and updateImage switches between the photo layout and the empty layout.
 * getData reports the path and captions keyed by the step id and records the file in the
 * file-object store.
 */
package com.selmetor.engine.framework.android.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.CameraRequestListenerOriginal;
import com.selmetor.android.photo.GalleryRequestListenerOriginal;
import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.Questionnaire;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.api.IfcServiceClient;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Step fragment that lets the user attach one photo, from the camera or the gallery, with a
 * caption header and details. The chosen path is kept relative to SelmetorApplication.getDir().
 */
public class PhotoFragment extends StepFragment implements
                                                IfcPhotoDecorator
{
    /**
     * In the saved-state Bundle this key holds tempPhotoFilePath, while in getData it is the
     * suffix after "<elementId>." for photoPath.
     */
    public static final String KEY_PHOTO_PATH         = "photoPath";

    /**
     * Suffix after "<elementId>." for the caption header text in getData; KEY_CAPTION_DETAILS
     * plays the same role for the details text.
     */
    public static final String KEY_CAPTION_HEADER     = "caption_header";

    public static final String KEY_CAPTION_DETAILS    = "caption_details";


    /**
     * Copied into the photo_upload_action text view only in onActivityCreated, so setNote must run
     * before that for the text to appear; subject works the same way with photo_upload_subject.
     */
    private String             note;

    private String             subject;

    /**
     * Relative path such as "flowpics/<uuid>.jpg" reserved for the next camera shot; it is saved
     * in onSaveInstanceState and restored in onActivityCreated, so a camera result delivered after
     * recreation still points at the same file.
     */
    private String             tempPhotoFilePath      = "";
    /**
     * Relative path of the attached photo, resolved against SelmetorApplication.getDir(); an empty
     * string means no photo is attached.
     */
    private String             photoPath              = "";

    /**
     * Initial caption texts, copied into the EditTexts in onActivityCreated; getData reads the
     * EditTexts, not these fields.
     */
    private String             captionHeader;

    private String             captionDetails;

    /**
     * Kept so onRequestPermissionsResult can forward permission results; a new one replaces it on
     * every onResume.
     */
    private GalleryRequestListenerOriginal galleryRequestListener;

    /**
     * Built by PhotoUtil in setupCameraListener and cast back to CameraRequestListenerOriginal in
     * onRequestPermissionsResult.
     */
    private View.OnClickListener cameraRequestListenerOrig;

    private EditText           captionHeaderView;

    private EditText           captionDetailsView;

    private ImageButton        imageRemoveButton;

    private static final String VIEW_NAME = "Photo Capture View";

    private static final String FORMAT_PHOTO_PATH = "flowpics/{0}.jpg";

    private static final String FORMAT_PHOTO_PATH_NO_EXT = "flowpics/{0}";

    /**
     * Regex for an accepted relative photo path: "flowpics/", then letters, digits and hyphens,
     * then ".jpg". For example, "flowpics/ab12-cd34.jpg" matches, so UUID-based names fit.
     */
    private static final String PATTERN_JPG = "flowpics\\/[a-zA-Z0-9\\-]+\\.jpg";

    /**
     * Controls whether the progress view is shown; setPhotoPath and setShowingProgress set it, and
     * each updateImage applies it.
     */
    boolean                    showProgressIndicator = false;

    /*
     * UI LIFECYCLE
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.photo_upload, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Brings back the reserved camera file name, so onActivityResult looks for the same file
        // that was handed to the camera.
        if (savedInstanceState != null) {
            // retrieving photo path from system
            tempPhotoFilePath = savedInstanceState.getString( KEY_PHOTO_PATH );
        }

        final View topView = getView();

        imageRemoveButton = (ImageButton) topView
                .findViewById(R.id.photo_upload_top_photo_remove);

        TextView noteView = (TextView) topView
                .findViewById(R.id.photo_upload_action);
        TextView subjectView = (TextView) topView
                .findViewById(R.id.photo_upload_subject);
        noteView.setText(note);
        subjectView.setText(subject);

        captionHeaderView = (EditText) topView
                .findViewById(R.id.photo_upload_caption_header);
        captionDetailsView = (EditText) topView
                .findViewById(R.id.photo_upload_caption_details);

        captionHeaderView.setText(captionHeader);
        captionDetailsView.setText(captionDetails);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A finished result is taken before the listeners and image are refreshed, so updateImage
        // already shows it. photoRequest is static, so clearing it stops a later resume from
        // applying the same result again.
        if (shouldWeUpdate()) {
            photoPath = photoRequest.filePath;
            photoRequest.filePath = "";
            photoRequest.state = "";
        }

        setupCameraListener();
        setupGalleryListener();

        updateImage();

        // Removal clears only the in-memory path and redraws the empty layout. The camera listener
        // is then rebuilt, and tempPhotoFilePath is replaced only if it fails the pattern check.
        imageRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                photoPath = "";
                updateImage();
                setupCameraListener();
            };
        });
    }

    /**
     * Returns true only when a result is waiting: the state is not the "requested" value set when
     * the gallery picker starts, filePath is non-empty and PhotoUtil.needsNewPhotoFileName returns
     * false for it against PATTERN_JPG, and the file exists under SelmetorApplication.getDir().
     */
    public boolean shouldWeUpdate() {
        boolean result = false;
        String filePath = null;
        // filePath is assigned inside the condition, after the null check has already passed.
        if (photoRequest.state != "requested" 
                && photoRequest.filePath != null
                && (filePath = photoRequest.filePath).length() != 0)
        {
            // check if the file name is not valid
            boolean needsNewName = PhotoUtil.needsNewPhotoFileName( filePath, PATTERN_JPG );

            if( !needsNewName )
            {
                // verify that the file exists before we use it
                File file = new File( SelmetorApplication.getDir(), filePath );

                if( file.exists() )
                {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches every listener that onResume attached; onResume attaches fresh ones, so no
        // request can start while the fragment is paused.
        imageRemoveButton.setOnClickListener(null);

        View takePicButton = getView()
                .findViewById(R.id.photo_upload_top_camera);
        View takePicCenterButton = getView().findViewById(
                R.id.photo_upload_center_camera);

        takePicButton.setOnClickListener(null);
        takePicCenterButton.setOnClickListener(null);

        View gallerySelView = getView().findViewById(
                R.id.photo_upload_top_gallery_sel);
        View gallerySelCenterView = getView().findViewById(
                R.id.photo_upload_center_gallery_sel);

        gallerySelView.setOnClickListener(null);
        gallerySelCenterView.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // view is null if onCreateView never ran; clearing the bitmap lets the image memory go
        // with the destroyed fragment.
        if( view != null )
        {
            ImageView v = (ImageView) view.findViewById(R.id.photo_upload_image);
            if( v != null ){
                v.setImageBitmap(null);
            }
        }
    }

    /*
     * GALLERY AND CAMERA
     */
    private void setupCameraListener() {
        View takePicButton = getView()
                .findViewById(R.id.photo_upload_top_camera);
        View takePicCenterButton = getView().findViewById(
                R.id.photo_upload_center_camera);

        // A valid name, for example one restored from saved state, is kept; otherwise a new
        // "flowpics/<random UUID>.jpg" is reserved.
        if( needsNewPhotoFileName() )
        {
            tempPhotoFilePath = MessageFormat.format(FORMAT_PHOTO_PATH, UUID.randomUUID().toString());
        }

        // The camera target is the bare file name in the external storage root, so
        // "flowpics/ab12.jpg" becomes <external storage>/ab12.jpg. onActivityResult rebuilds the
        // same File to find the shot.
        String thumbFileName = new File(tempPhotoFilePath).getName();
        File thumbFile = new File(Environment.getExternalStorageDirectory(), thumbFileName);
  
        cameraRequestListenerOrig = PhotoUtil.setUpCameraRequestListenerOrig(thumbFile, this);

        takePicButton.setOnClickListener(cameraRequestListenerOrig);
        takePicCenterButton.setOnClickListener(cameraRequestListenerOrig);
    }

    private boolean needsNewPhotoFileName()
    {
        return PhotoUtil.needsNewPhotoFileName( tempPhotoFilePath, PATTERN_JPG );
    }

    private void setupGalleryListener() {
        View gallerySelView = getView().findViewById(
                R.id.photo_upload_top_gallery_sel);
        View gallerySelCenterView = getView().findViewById(
                R.id.photo_upload_center_gallery_sel);
        // When the picker starts, state is set to "requested", so shouldWeUpdate ignores any
        // leftover path until onActivityResult sets "updated".
        galleryRequestListener = new GalleryRequestListenerOriginal(this) {

            @Override
            public void onActionBegin() {
                photoRequest.state = "requested";

            }
        };
        gallerySelView.setOnClickListener(galleryRequestListener);
        gallerySelCenterView.setOnClickListener(galleryRequestListener);
    }

    /*
     * IMAGE UPDATE
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera result: the shot is copied from external storage to tempPhotoFilePath in the app
        // directory. If the camera left no file, nothing changes.
        if (PhotoUtil.TAKE_PICTURE == requestCode
                               && resultCode == Activity.RESULT_OK)
        {
            String thumbFileName = new File(tempPhotoFilePath).getName(); // just grab the file name of original path
            File thumbFile = new File(Environment.getExternalStorageDirectory(), thumbFileName); // generating from name
            boolean exists = thumbFile.exists(); // thumb file needs to exists
            if (exists) {
                // generating destination file
                File destfile = new File(SelmetorApplication.getDir(), tempPhotoFilePath);

                // copying image data to destination
                PhotoUtil.copyFileTo(thumbFile, destfile);

                // The path reaches photoPath through the static photoRequest in the next onResume,
                // not by being set here.
                photoRequest.filePath = tempPhotoFilePath;
                photoRequest.state = "updated";

                // This cast requires the hosting activity to implement IfcServiceClient.
                removeClient((IfcServiceClient) getActivity());
            }
        }
        else if (PhotoUtil.RESULT_LOAD_IMAGE == requestCode
                && resultCode == Activity.RESULT_OK)
        {
            // generating the destintion file path
            tempPhotoFilePath = getFormattedFileName(UUID.randomUUID().toString());

            // copying image data to destination
            String photoOriginalPath = PhotoUtil.copyImageDataToDestination(tempPhotoFilePath, data, getActivity());

            // Gallery result: an empty return means the copy produced no file, and photoPath and
            // photoRequest stay unchanged. On success, photoPath is "flowpics/" plus the returned
            // file's name with no ".jpg" appended, and it is also passed on through photoRequest.
            if( !TextUtils.isEmpty( photoOriginalPath ) )
            {
                // everything has gone well
                photoPath = MessageFormat.format(FORMAT_PHOTO_PATH_NO_EXT, new File(photoOriginalPath).getName());
                photoRequest.filePath = photoPath;
                photoRequest.state = "updated";

                removeClient((IfcServiceClient) getActivity());
            }
        }
    }

    /**
     * Returns a formatted file name, all files are saved with the same name pattern
     */
    private static String getFormattedFileName( String filename )
    {
        // For example, "ab12" becomes "flowpics/ab12.jpg".
        return MessageFormat.format(FORMAT_PHOTO_PATH, filename);
    }

    /**
     * Shows the photo at photoPath inside topView, or switches to the empty layout with a
     * transparent image when PhotoDecorator.doesFileExist reports no file. In both cases the
     * progress view follows showProgressIndicator.
     */
    protected void updateImage( final String photoPath, View topView )
    {
        final ImageView imageView = (ImageView) topView
                .findViewById(R.id.photo_upload_image);
        final View progressView = topView.findViewById(R.id.photo_upload_progress);
        progressView.setVisibility(showProgressIndicator ? View.VISIBLE : View.GONE);

        boolean doesFileExist = PhotoDecorator.doesFileExist(photoPath);

        if ( doesFileExist )
        {
            final File file = new File( SelmetorApplication.getDir(), photoPath );

            topView.findViewById(R.id.photo_upload_top_row).setVisibility(View.VISIBLE);
            topView.findViewById(R.id.photo_upload_content).setVisibility(View.VISIBLE);
            topView.findViewById(R.id.photo_upload_when_empty).setVisibility( View.GONE );
            // Scaling is queued with post, so it runs on the UI thread after this call returns
            // instead of inline.
            imageView.post( new Runnable() { @Override public void run()
            {
                PhotoUtil.scaleBitmap(file, imageView, false, true);
            }});
        }
        else
        {
            // this is when no image set
            imageView.setImageResource(android.R.color.transparent);
            topView.findViewById(R.id.photo_upload_top_row).setVisibility(View.GONE);
            topView.findViewById(R.id.photo_upload_when_empty).setVisibility( View.VISIBLE );
            topView.findViewById(R.id.photo_upload_content).setVisibility( View.GONE );
        }
    }

    /*
     * DATA AND VALUES
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the reserved camera name is saved here; photoPath is not written to the Bundle.
        outState.putString(KEY_PHOTO_PATH, tempPhotoFilePath );
    }

    @Override
    public Map<String, String> getData() {
        super.getData();

        // Keys have the form "<elementId>.<suffix>"; for example, elementId "s4" gives
        // "s4.photoPath", "s4.caption_header" and "s4.caption_details".
        String prefix = elementId + ".";

        // saving fields
        dataMap.put( prefix + KEY_PHOTO_PATH, photoPath );
        // Captions are read from the EditTexts, so getData needs onActivityCreated to have run.
        dataMap.put( prefix + KEY_CAPTION_HEADER, captionHeaderView.getText().toString());
        dataMap.put( prefix + KEY_CAPTION_DETAILS, captionDetailsView.getText().toString());

        // Each call looks up a record whose fileid is the photo's file name and updates it if
        // found, otherwise inserts a new one.
        saveFileObject();

        return dataMap;
    }

    /**
     * Saving the image file 
     */
    protected void saveFileObject()
    {
        // checking if file is available
        if( PhotoDecorator.doesFileExist( photoPath ) )
        {
            File file = new File( SelmetorApplication.getDir(), photoPath );

            // Use activity as context for cursor util
            Questionnaire activity = ((Questionnaire)getActivity());
            // The cast needs the hosting activity to be a Questionnaire, which also supplies the
            // owner id for new records.
            ContentResolver contentResolver = activity.getContentResolver();
            FileObjectCursorUtil fileObjectCursorUtil = FileObjectCursorUtil.getInstance();

            // The bare file name, for example "ab12.jpg", is the fileid used both for the lookup
            // and for a new record.
            String fileidValue = file.getName();

            if( fileidValue != null && fileidValue.length() != 0 )
            {
                String whereClause = BaseCursorUtil.getWhereEqualToString( "fileid", fileidValue );

                FileObject[] objects = fileObjectCursorUtil.getItems( contentResolver, whereClause );

                // Only the first matching record is updated, and the same where clause selects it
                // for the background update.
                if( objects.length > 0 )
                {
                    // update file object
                    objects[0].setSyncStatus( "new" ); // mark it as having changed
                    objects[0].setLastUpdated( new Date() );
                    fileObjectCursorUtil.updateItemInBackground( contentResolver, objects[0], whereClause );
                }
                else
                {
                    // insert a file object
                    FileObject newFileObject = new FileObject();
                    // A new record links the file to the activity's getQuexfile() value with
                    // Work's canonical name as owner type, stores the relative path, and starts
                    // with sync status "new".
                    newFileObject.setFileId( fileidValue );
                    newFileObject.setOwnerId( activity.getQuexfile() );
                    newFileObject.setOwnerType( Work.class.getCanonicalName() );
                    newFileObject.setSyncStatus( "new" );
                    newFileObject.setLastUpdated( new Date() );
                    newFileObject.setRelativeFilePath( photoPath );

                    fileObjectCursorUtil.insertItemInBackground( contentResolver, newFileObject );
                }
            }
        }
    }

    /*
     * SETTERS
     */
    @Override
    public void setStepId(String id) {
        this.elementId = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setPhotoPath(String path) {
        this.photoPath = path;
        // This fragment is passed as the IfcPhotoDecorator, whose setShowingProgress and
        // updateImage are implemented below. The boolean that requestDownload returns becomes the
        // initial progress flag.
        showProgressIndicator = PhotoDecorator.requestDownload( photoPath, this );
    }

    /**
     * Setting caption header
     * @param captionHeader
     */
    public void setCaptionHeader( String captionHeader )
    {
        this.captionHeader = captionHeader;
    }

    /**
     * Setting caption details
     * @param captionDetails
     */
    public void setCaptionDetails( String captionDetails )
    {
        this.captionDetails = captionDetails;
    }

    /*
     * @see com.selmetor.android.photo.IfcPhotoDecorator#setShowingProgress(boolean)
     */
    @Override
    public void setShowingProgress( boolean showingProgress )
    {
        this.showProgressIndicator = showingProgress;
    }

    /*
     * @see com.selmetor.android.photo.IfcPhotoDecorator#isShowingProgress()
     */
    @Override
    public boolean isShowingProgress()
    {
        return showProgressIndicator;
    }

    /*
     * @see com.selmetor.android.photo.IfcPhotoDecorator#updateImage()
     */
    @Override
    public void updateImage()
    {
        // Redraws with the current photoPath and the inflated view, so it needs onCreateView to
        // have run first.
        updateImage( this.photoPath, this.view );
    }

    /**
     * This class is responsible for holding information
     *  for the gallery which the user is asked to use
     */
    protected static class PickPhotoItem
    {
        /**
         * filePath is a relative path waiting to be applied; state is only ever "", "requested" or
         * "updated" in this class.
         */
        public String filePath = "";
        public String state = "";
    }

    /**
     * Static, so it outlives any single fragment instance and is shared by every PhotoFragment;
     * onActivityResult and the gallery listener write it, and onResume consumes and clears it.
     */
    private static PickPhotoItem photoRequest  = new PickPhotoItem();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // analytics
        SelmetorApplication application = (SelmetorApplication) getActivity().getApplication();
        // Sends an analytics screen view under VIEW_NAME on each creation; the activity's
        // application must be a SelmetorApplication for the cast.
        application.sendScreenView( VIEW_NAME );
    }

    // Need to pass request permissions results to these listeners
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each listener that has been built gets the result. The camera listener is stored as a
        // plain OnClickListener, so the cast relies on PhotoUtil returning a
        // CameraRequestListenerOriginal.
        if (null != cameraRequestListenerOrig) {
            ((CameraRequestListenerOriginal)cameraRequestListenerOrig).handleOnRequestPermissionResult(
                    requestCode, permissions, grantResults);
        }

        if (null != galleryRequestListener) {
            galleryRequestListener.handleOnRequestPermissionResult(
                    requestCode, permissions, grantResults);
        }
    }
}
