/*
 * Base for preview cards that show a step's photo in a full-size image view, with the holder
 * acting as its own IfcPhotoDecorator. There are no setters for the protected views and photoPath,
 * so they must be assigned before updateImage, handleImageUpdate or the bitmap clear and restore
 * methods run. handleImageUpdate chooses between requesting a download and loading the image, and
 * updateImage hides the image view when the file is absent.
 */
package com.selmetor.engine.framework.android.ui.holders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.engine.framework.android.model.PreviewNode;
import com.selmetor.management.library.SelmetorApplication;

import java.io.File;

public abstract class PreviewHolder implements IfcImageViewHolder, IfcPhotoDecorator
{

    protected Activity activity;
    protected ImageView photoDecoFullImage;
    protected String photoPath;
    protected TextView lastUpdateView;
    protected View progresssIndicator;
    protected boolean showProgressIndicator;
    public PreviewHolder()
    {
        super();
    }

    /**
     * needsInitialization compares the element's class against this value exactly.
     */
    public abstract Class<?> getStepClass();

    @Override
    public IfcPhotoDecorator getPhotoDecorator()
    {
        return this;
    }

    @Override
    public boolean needsInitialization(View convertView, PreviewNode node)
    {
        // Re-inflates when there is no view to reuse or when the element's class differs from
        // getStepClass, so a subclass of the step class counts as a mismatch.
        return convertView == null || !node.getElement().getClass().equals(getStepClass());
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
        // GONE here removes the progress view from the layout, while handleImageUpdate uses
        // INVISIBLE, which keeps its space.
        progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.GONE);

        boolean doesFileExist = PhotoDecorator.doesFileExist(photoPath);
        if(doesFileExist)
        {
            final File file = new File(SelmetorApplication.getDir(), photoPath);
            photoDecoFullImage.setVisibility(View.VISIBLE);
            photoDecoFullImage.post(new Runnable()
            {

                @Override
                public void run()
                {
                    PhotoUtil.scaleBitmap(file, photoDecoFullImage, false, true);

                }
            });

        }
        else
        {
            // The image view takes no space when the file is not present.
            photoDecoFullImage.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty text hides the view entirely instead of leaving an empty line.
     */
    public void setTextView(TextView textView, String text)
    {
        if(TextUtils.isEmpty(text))
            textView.setVisibility(View.GONE);
        else
        {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
    public void handleImageUpdate()
    {
        // A missing file starts a download with this holder as the decorator; otherwise
        // updateImage runs, and it hides the image if the file is still absent.
        if(PhotoDecorator.isFileMissing(photoPath))
        {
            PhotoDecorator.requestDownload(photoPath, this);

            progresssIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
        }
        else
        {
            updateImage();
        }
    }

    @Override
    public void clearLargeBitmaps(View view)
    {
        if(photoDecoFullImage.getDrawable() != null)
            photoDecoFullImage.setImageDrawable(null);
    }

    @Override
    public void restoreLargeBitmaps(View view)
    {
        // Reloads only after clearLargeBitmaps has removed the drawable, and only if the file is
        // in storage.
        if(photoDecoFullImage.getDrawable() == null)
        {
            if(PhotoUtil.doesImageExistInStorage(photoPath))
                updateImage();
        }
    }

}
