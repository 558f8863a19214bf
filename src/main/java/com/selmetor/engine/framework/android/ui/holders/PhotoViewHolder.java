/*
 * Binds a photo review card. initViewHolder inflates the layout and fills the subject and note
 * from the PhotoStep, and setupViewHolder caches the child views. assignValues then reads the
 * caption and photo path from the node's data map, under keys prefixed with the resolved step id,
 * and either loads the image or shows a placeholder while it requests a download. The cached views
 * and photoPath are shared by every later call, so setupViewHolder must run before assignValues,
 * and click, clear and restore all work on the path from the last bind.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.PhotoStep;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.engine.framework.android.ui.FlowUseReviewBaseAdapter;
import com.selmetor.engine.framework.api.Context;
import com.selmetor.engine.framework.api.model.Step;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ImageFullscreen;

import java.io.File;
import java.util.Map;

/**
 * Serves as its own IfcPhotoDecorator, so a download request started here reports to the same
 * holder and its cached views.
 */
public class PhotoViewHolder implements IfcImageViewHolder, IfcPhotoDecorator
{
    /**
     * Set in initViewHolder from the inflater's context and used only to start the fullscreen
     * image activity.
     */
    protected Activity activity;

    private TextView captionHeaderView;

    private TextView captionDetailsView;

    private ImageView imageView;

    /**
     * Path relative to SelmetorApplication.getDir(), set by assignValues and read later by
     * updateImage, the click listener and restoreLargeBitmaps.
     */
    private String photoPath;

    private View progresssIndicator;

    /**
     * Defaults to false and is changed only through setShowingProgress; it is read each time the
     * progress view's visibility is set.
     */
    boolean showProgressIndicator = false;

    private View emptyView;

    private View captionRow;

    private TextView lastUpdateView;

    @Override
    public void setupViewHolder(View convertView, PreviewNode item)
    {
        // These ids must exist in the photo_upload_review layout inflated by initViewHolder, or
        // the casts and later calls fail.
        captionHeaderView = (TextView)convertView.findViewById(R.id.photo_upload_caption_header);
        captionDetailsView = (TextView)convertView.findViewById(R.id.photo_upload_caption_details);
        captionRow = convertView.findViewById(R.id.photo_upload_caption_row);
        imageView = (ImageView)convertView.findViewById(R.id.photo_upload_image);
        emptyView = convertView.findViewById(R.id.photo_upload_when_empty);
        progresssIndicator = convertView.findViewById(R.id.photo_upload_progress);
        lastUpdateView = (TextView)convertView.findViewById(R.id.photo_upload_updated);
    }

    @Override
    public void assignValues(FlowUseReviewBaseAdapter adapter, PreviewNode node, Context flowContext, View convertView)
    {
        // The element is cast to Step, and its id is resolved through the flow context, so the
        // same step can read different data in different contexts; an id resolved to K reads the
        // caption from "K.caption_header".
        Step step = (Step)node.getElement();
        String contextualId = step.getId();
        contextualId = flowContext.getResolvedKey(contextualId);
        Map<String, String> data = node.getNode().getNodeData().getData();

        String header = data.get(contextualId +".caption_header");
        String details = data.get(contextualId +".caption_details");
        photoPath = data.get(contextualId +".photoPath");


        // The caption row is hidden when both header and details are null or empty, and also
        // whenever there is no photo path, even if caption text exists.
        if(((header == null || header.length() == 0) && (details == null || details.length() == 0)) || TextUtils.isEmpty(photoPath))
        {
            captionRow.setVisibility(View.GONE);
        }
        else
        {
            captionRow.setVisibility(View.VISIBLE);
            captionHeaderView.setText(header);
            captionDetailsView.setText(details);
        }

        // If the file is neither present nor reported missing, the views are left as they were.
        boolean doesFileExist = PhotoDecorator.doesFileExist(photoPath);
        if(doesFileExist)
        {
            updateImage();
        }
        else if(PhotoDecorator.isFileMissing(photoPath))
        {
            emptyView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);
            // Passes this holder, as its IfcPhotoDecorator, to the download request.
            PhotoDecorator.requestDownload(photoPath, this);
            progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);

            // Gray text with a fully transparent shadow for the no-image state, in contrast to the
            // white text and black shadow set in updateImage.
            lastUpdateView.setTextColor(Constants.GRAY_COLOR);
            lastUpdateView.setShadowLayer(2.0f, 0.0f, 0.0f, 0x00000000);
        }
    }
    @Override
    public IfcPhotoDecorator getPhotoDecorator()
    {
        return this;
    }

    @Override
    public View initViewHolder(PreviewNode node, LayoutInflater inflater, ViewGroup parent)
    {
        // attachToRoot is false because the list's parent adds the returned view itself.
        View view = inflater.inflate(R.layout.photo_upload_review, parent, false);
        // The cast requires that the inflater came from an Activity.
        activity = (Activity)inflater.getContext();

        TextView actionLabel = (TextView) view.findViewById(R.id.photo_upload_action);
        TextView subLabel = (TextView) view.findViewById(R.id.photo_upload_subject);

        PhotoStep step = (PhotoStep) node.getElement();

        subLabel.setText(step.getSubject());

        actionLabel.setText(step.getNote());
        return view;
    }

    @Override
    public boolean needsInitialization(View convertView, PreviewNode node)
    {
        // A view is re-inflated when none can be reused or when the element's class is not exactly
        // PhotoStep; a subclass of PhotoStep also fails this equality test.
        return convertView == null || !node.getElement().getClass().equals(PhotoStep.class);
    }


    @Override
    public void setShowingProgress(boolean showingProgress)
    {
        this.showProgressIndicator = showingProgress;
    }

    @Override
    public boolean isShowingProgress()
    {
        return this.showProgressIndicator;
    }

    @Override
    public void updateImage()
    {
        final File file = new File(SelmetorApplication.getDir(), photoPath);
        emptyView.setVisibility(View.GONE);
        // Posting defers the scaling to the view's message queue, so it runs on the UI thread
        // after the pending layout pass.
        imageView.post(new Runnable(){
            @Override
            public void run(){
                PhotoUtil.scaleBitmap(file, imageView, false, true);
            }
        });
        progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
        // The listener reads the photoPath field when it is clicked, not when it was set, so it
        // follows the most recent bind.
        imageView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                launchImageActivity(photoPath);
            }
        });

        // White text with an opaque black shadow keeps the timestamp readable over the photo.
        lastUpdateView.setTextColor(Constants.WHITE_COLOR);
        lastUpdateView.setShadowLayer(2.0f, 0.0f, 0.0f, 0xff000000);

    }

    protected void launchImageActivity(String photoPath)
    {
        // Nothing happens on a tap unless the image is in storage; the caption header and details
        // are passed as the fullscreen view's texts.
        if(PhotoUtil.doesImageExistInStorage(photoPath))
        {
            Intent intent = ImageFullscreen.getIntentToLaunch(activity, photoPath, captionHeaderView.getText().toString(), captionDetailsView.getText().toString(), "");
            Bundle bundle = ImageFullscreen.getZoomAnimationBundleFrom(imageView);
            activity.startActivity(intent, bundle);
        }
    }

    @Override
    public void clearLargeBitmaps(View view)
    {
        // Drops the drawable to free the large bitmap; restoreLargeBitmaps reloads it later.
        if(imageView.getDrawable() != null)
            imageView.setImageDrawable(null);
    }

    @Override
    public void restoreLargeBitmaps(View view)
    {
        // Reloads only if the drawable was cleared and the file is now in storage.
        if(imageView.getDrawable() == null)
        {
            final String filepath = photoPath;
            if(PhotoUtil.doesImageExistInStorage(filepath))
            {
                updateImage();
            }
        }
    }
}
