/*
 * Base for step edit fragments with a photo header. It gets a PhotoDecorator from the subclass and
 * wires the header's camera, gallery, clear and fullscreen buttons to it. Captured or picked
 * images are copied into the app directory and their relative path is stored in the decorator. The
 * decorator is created and restored in onActivityCreated and the buttons are wired in each
 * onResume, so it exists before any listener uses it. After each photo path change, updateImage
 * redraws the header and saveContentIfNotUpdating is called.
 */
package com.selmetor.engine.framework.android.editors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.selmetor.android.photo.CameraRequestListener;
import com.selmetor.android.photo.GalleryRequestListener;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.management.library.SelmetorApplication;

import java.io.File;
import java.text.MessageFormat;
import java.util.UUID;

/**
 * base class for edit Fragments of Steps that have a photo header -> common code
 */
public abstract class PhotoDecoratorEdit extends StepEditFragment {


    /**
     * Kept as fields so onRequestPermissionsResult can forward permission results to them.
     */
    private CameraRequestListener cameraRequestListener;
    private GalleryRequestListener galleryRequestListener;

    /**
     * Set in onActivityCreated and read by the click listeners and onActivityResult.
     */
    protected PhotoDecorator decorator;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // State is restored before the top view is attached, so the first redraw uses the restored
        // path and mode.
        decorator = getPhotoDecorator();
        decorator.restoreDecorator(savedInstanceState);
        decorator.setTopView(getView());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the decorator's path, mode and camera target alongside the fragment's own state.
        decorator.saveDecoratorState(outState);
    }



    // ## for editing
    protected void setupClearImage() {

        final View topView = getView();
        View toggleButton = topView.findViewById(R.id.photo_upload_top_photo_remove);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty path makes doesFileExist false, so the redraw takes the no-photo
                // branch.
                decorator.photoFilePath = "";
                updateImage();
                // Runs immediately, before the posted redraw, which reaches updateBackground again
                // through toggleScreenView.
                decorator.updateBackground(topView);
                saveContentIfNotUpdating();
            }
        });
    }

    protected void setupToggleScreen() {

        final View topView = getView();
        final View fullscreenView = topView.findViewById(R.id.photo_button_full_screen);
        final View returnFromFull = topView.findViewById(R.id.photo_return_from_fullscreen_button);


        // on click listener
        fullscreenView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Both buttons flip the same flag, so either one switches between full and half
                // mode.
                decorator.showFullscreen = !decorator.showFullscreen;
                decorator.toggleScreenView(fullscreenView, returnFromFull);
            }
        });

        returnFromFull.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                decorator.showFullscreen = !decorator.showFullscreen;
                decorator.toggleScreenView(fullscreenView, returnFromFull);
            }
        });
    }

    // ## for camera returns
    protected void setupCameraListener() {

        final View topView = getView();

        View cameraButton = topView.findViewById(R.id.photo_upload_top_camera);

        // PhotoUtil checks the current camera path against PATTERN_JPG; when a new name is needed,
        // a fresh flowpics/<uuid>.jpg replaces it.
        boolean newFileName = PhotoUtil.needsNewPhotoFileName(decorator.cameraFilePath, PhotoDecorator.PATTERN_JPG );

        if (newFileName) {
            decorator.cameraFilePath = MessageFormat.format(PhotoDecorator.FORMAT_PHOTO_PATH, UUID.randomUUID().toString());
        }

        String fileName = new File(decorator.cameraFilePath).getName();

        // The capture goes to the bare file name at the external storage root; onActivityResult
        // rebuilds this same path from cameraFilePath, so the two must agree.
        File cameraFile = new File(Environment.getExternalStorageDirectory(), fileName);

        cameraRequestListener = PhotoUtil.setUpCameraRequestListener(cameraFile, this);

        cameraButton.setOnClickListener(cameraRequestListener);

    }


    // ## for gallery selection
    protected void setupGalleryListener() {

        View galleryButton = getView().findViewById(R.id.photo_upload_top_gallery_sel);

        galleryRequestListener =
                (GalleryRequestListener) PhotoUtil.setUpOnGalleryRequestListener(this);

        galleryButton.setOnClickListener(galleryRequestListener);

    }

    /**
     * Same as the decorator's updateImage but uses this fragment's view, and the redraw also
     * handles the remove button.
     */
    public void updateImage() {

        final View view = getView().findViewById(R.id.photo_deco_top_frame);
        view.post(new Runnable() {
            @Override
            public void run() {

                View photoButtonFullscreen = view.findViewById(R.id.photo_button_full_screen);
                View PhotoButtonReturnFromFullscreenView = view.findViewById(R.id.photo_return_from_fullscreen_button);

                decorator.toggleScreenView(photoButtonFullscreen, PhotoButtonReturnFromFullscreenView);
                String photoFilePath = decorator.photoFilePath;
                updateImage(photoFilePath, view);
            }
        });

    }

    /**
     * Unlike the decorator's version, this one does not null-check the fullscreen buttons, so the
     * layout must contain both, plus the remove button.
     */
    private void updateImage(String photoFilePath, final View topView) {


        final ImageView fullScreenImage = (ImageView) topView.findViewById(R.id.photo_deco_full_image);
        View progress = topView.findViewById(R.id.photo_deco_progress);
        progress.setVisibility(decorator.showProgressIndicator ? View.VISIBLE : View.GONE);


        boolean hasPhoto = PhotoDecorator.doesFileExist(photoFilePath);
        if (hasPhoto) {

            // file exists
            topView.findViewById(R.id.photo_deco_image_frame).setVisibility(View.VISIBLE);
            topView.findViewById(R.id.photo_deco_small_photo_frame).setVisibility(View.VISIBLE);
            topView.findViewById(R.id.photo_upload_top_photo_remove).setVisibility(View.VISIBLE);

            final File file = new File(SelmetorApplication.getDir(), photoFilePath);

            fullScreenImage.setVisibility(View.VISIBLE);
            // posts runnable to queue, so we have the correct new width

            fullScreenImage.post(new Runnable() {
                @Override
                public void run() {
                    PhotoUtil.scaleBitmap(file, fullScreenImage, false, true);
                }
            });
        } else {
            fullScreenImage.setImageResource(android.R.color.transparent);

            topView.findViewById(R.id.photo_button_full_screen).setVisibility(View.INVISIBLE);
            topView.findViewById(R.id.photo_return_from_fullscreen_button).setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE, so the remove button takes no space when there is no
            // photo.
            topView.findViewById(R.id.photo_upload_top_photo_remove).setVisibility(View.GONE);

            decorator.setSpaceForTopRow(topView, decorator.getActionBarSize());

        }
    };


    protected void saveFileObject() {

        // The hosting activity must implement IfcFragmentEditorCallbacks, or this cast throws
        // ClassCastException.
        IfcFragmentEditorCallbacks callbacks = (IfcFragmentEditorCallbacks) getActivity();
        callbacks.saveFile(decorator.photoFilePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Example: cameraFilePath flowpics/abc.jpg reads <external>/abc.jpg and copies it to
        // <appdir>/flowpics/abc.jpg, which becomes the photo path. A missing capture file leaves
        // everything unchanged.
        if (PhotoUtil.TAKE_PICTURE == requestCode && resultCode == Activity.RESULT_OK) {

            String fileName = new File(decorator.cameraFilePath).getName();
            File inFile = new File(Environment.getExternalStorageDirectory(), fileName);
            boolean exists = inFile.exists();

            if (exists) {
                File destfile = new File(SelmetorApplication.getDir(), decorator.cameraFilePath);
                PhotoUtil.copyFileTo(inFile, destfile);

                // persist
                decorator.photoFilePath = decorator.cameraFilePath;
                updateImage();
                saveContentIfNotUpdating();
            }

        } else if (PhotoUtil.RESULT_LOAD_IMAGE == requestCode && resultCode == Activity.RESULT_OK) {

            // The returned file name keeps its own extension in FORMAT_PHOTO_PATH_NO_EXT, e.g.
            // x.png becomes flowpics/x.png; an empty result leaves the photo unchanged.
            String updatedCameraFilePath = PhotoUtil.copyImageDataToDestination(decorator.cameraFilePath, data, getActivity());
            if (!TextUtils.isEmpty(updatedCameraFilePath)) {
                // persist
                decorator.photoFilePath = MessageFormat.format(PhotoDecorator.FORMAT_PHOTO_PATH_NO_EXT, new File(updatedCameraFilePath).getName());
                updateImage();
                saveContentIfNotUpdating();
            }
        }

    }

    protected void requestFileDownload() {
        decorator.requestFileDownload();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are rebuilt on each resume; the camera name changes only when
        // needsNewPhotoFileName asks for it.
        setupCameraListener();
        setupGalleryListener();
        setupToggleScreen();
        setupClearImage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {


        // Both listeners receive every result; the null checks cover a result arriving before the
        // first onResume.
        if (cameraRequestListener != null) {
            cameraRequestListener.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        }
        if (galleryRequestListener != null) {
            galleryRequestListener.handleOnRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Called from each onActivityCreated; an implementation may return the same instance each
     * time.
     */
    protected abstract PhotoDecorator getPhotoDecorator();

}
