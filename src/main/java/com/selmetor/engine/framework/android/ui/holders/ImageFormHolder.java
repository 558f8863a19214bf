/*
 * Shows one image form component and acts as its own photo decorator. assignValues takes the
 * component's path. A file already present is drawn at once, while a file reported missing is
 * requested for download with this holder as the decorator, and the progress indicator follows
 * showProgressIndicator. updateImage scales the file into the ImageView and makes a tap open it
 * fullscreen. clearLargeBitmaps and restoreLargeBitmaps drop the drawable and redraw it from the
 * stored path.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.ImageFormComponent;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;

import java.io.File;

public class ImageFormHolder implements IfcImageViewHolder, IfcPhotoDecorator {
    private ImageView imageView;
    private View progresssIndicator;
    /**
     * Set through setShowingProgress and read whenever the indicator's visibility is applied.
     */
    boolean showProgressIndicator = false;
    private String photoPath;
    protected Activity activity;


    @Override
    public IfcPhotoDecorator getPhotoDecorator() {
        return this;
    }

    @Override
    public void setupViewHolder(View v, PreviewNode data) {
        imageView = (ImageView) v.findViewById(R.id.form_component_imageview);
        progresssIndicator = v.findViewById(R.id.form_component_progress_bar);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter flowUseReviewBaseAdapter, PreviewNode current, Context context, View v) {
        ImageFormComponent step = (ImageFormComponent)current.getElement();
        String contextualId = step.getId();
        context.getResolvedKey(contextualId);
        photoPath = step.getPath();
        // When the file neither exists nor counts as missing, the view is left as it was.
        boolean fileExists = PhotoDecorator.doesFileExist(photoPath);
        if(fileExists) {
            updateImage();
        }else if(PhotoDecorator.isFileMissing(photoPath)) {
            PhotoDecorator.requestDownload(photoPath, this);
            progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean needsInitialization(View convertView, PreviewNode current) {
        // The class match is exact, so any other element class, including a subclass, forces a new
        // view.
        if(convertView == null || !current.getElement().getClass().equals(ImageFormComponent.class)) {
            return true;
        }
        return false;
    }

    @Override
    public View initViewHolder(PreviewNode current, LayoutInflater inflater, ViewGroup parent) {
        View vi = inflater.inflate(R.layout.form_component_imageview, parent, false);
        // The inflater's context must be an Activity; it is kept for launching the fullscreen
        // viewer.
        activity = (Activity) inflater.getContext();
        return vi;
    }

    @Override
    public void clearLargeBitmaps(View v) {
        // No image, nothing to release
        if (imageView.getDrawable() != null) {
            // Dropping the drawable lets its bitmap be reclaimed; restoreLargeBitmaps redraws it
            // later from photoPath.
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void restoreLargeBitmaps(View v) {
        // Nothing lost yet, so nothing to restore
        if (imageView.getDrawable() == null) {
            String filepath = photoPath;
            // The image is redrawn only when it was cleared and the file is in storage.
            if (PhotoUtil.doesImageExistInStorage(filepath)) {
                updateImage();
            }
        }
    }

    @Override
    public void updateImage() {
        // photoPath is resolved relative to the application directory.
        final File file = new File(SelmetorApplication.getDir(), photoPath);
        imageView.setVisibility(View.VISIBLE);
        // Scaling is posted to run later on the UI thread rather than inside this call.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                PhotoUtil.scaleBitmap(file, imageView, false, true);
            }
        });
        progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
        // The listener reads the photoPath field at tap time, so after a later assignValues the
        // tap opens the new path.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImageActivity(photoPath);
            }
        });
    }
    protected void launchImageActivity(String filename) {
        // Entry point for user tap
        if(PhotoUtil.doesImageExistInStorage(filename)) {
            Intent intent = ImageFullscreen.getIntentToLaunch(
                    activity,
                    filename,
                    "",
                    "", "");
            Bundle extras = ImageFullscreen.getZoomAnimationBundleFrom(imageView);
            activity.startActivity(intent, extras);
        }
    }

    @Override
    public void setShowingProgress(boolean showing) {
        // Only the flag is stored; the visibility changes the next time assignValues or
        // updateImage runs.
        this.showProgressIndicator = showing;
    }

    @Override
    public boolean isShowingProgress() {
        return showProgressIndicator;
    }
}
