/*
 * Abstract questionnaire step that shows a photo through a PhotoDecorator. On each resume it asks
 * the decorator to fetch the file. Once the top frame has been laid out, it either scales the
 * local file into the full-screen image or clears the image and reserves space for the top row.
 * Subclasses supply the decorator and the scroll view, and scrolling to the bottom asks the
 * Questionnaire activity to show navigation.
 */
package com.selmetor.engine.framework.android.ui;

import android.view.View;
import android.widget.ImageView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.Questionnaire;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.views.ScrollviewCallbacks;
import com.selmetor.views.VerticalObservableScrollView;

import java.io.File;

/**
 * Photo decorator page (see {@link #setLayoutStyle(String)} and {@link #setPhotoPath(String)} )
 * @see StepFragment
 */
public abstract class PhotoDecoratorStep extends StepFragment implements ScrollviewCallbacks {

    protected PhotoDecorator decorator;
    protected VerticalObservableScrollView scrollView;

    protected String layoutStyle = "";
    protected String photoFilePath = "";


    @Override
    public void onResume() {
        super.onResume();

        // The download is requested before updateImage, which reads the decorator's own
        // photoFilePath rather than this class's field.
        decorator.requestFileDownload();
        updateImage();
    }


    public void updateImage() {

        final View view = getView().findViewById(R.id.photo_deco_top_frame);

        // Posting defers the work until queued layout has run, so the decorator and the image work
        // with measured sizes.
        view.post(new Runnable() {
            @Override
            public void run() {
                decorator.toggleScreenView();
                updateImage(decorator.photoFilePath, view);
            }
        });
    }

    protected void updateImage(String filePath, View view) {

        final ImageView fullScreenImage = (ImageView) view.findViewById(R.id.photo_deco_full_image);
        View waitSpinner = view.findViewById(R.id.photo_deco_progress);

        // The spinner simply mirrors the decorator's flag, in both the local and the missing-file
        // branches.
        waitSpinner.setVisibility(decorator.showProgressIndicator ? View.VISIBLE : View.GONE);

        // Lets first try to see if file is accessible locally
        boolean doesFileExist = PhotoDecorator.doesFileExist(filePath);
        if (doesFileExist) {
            view.findViewById(R.id.photo_deco_image_frame).setVisibility(View.VISIBLE);
            view.findViewById(R.id.photo_deco_small_photo_frame).setVisibility(View.VISIBLE);
            // The path is resolved against the application directory, the same relative form
            // PhotoDecorator.doesFileExist checked.
            final File file = new File(SelmetorApplication.getDir(), filePath);
            fullScreenImage.setVisibility(View.VISIBLE);
            // Scaling is posted again so the image view, just made visible, has its size before
            // the bitmap is fitted to it.
            fullScreenImage.post(new Runnable() {
                @Override
                public void run() {
                    PhotoUtil.scaleBitmap(file, fullScreenImage, false, true);
                }
            });

        } else {
            // not available locally
            fullScreenImage.setImageResource(android.R.color.transparent);
            decorator.getActionBarSize();
            decorator.setSpaceForTopRow(view, 1);
        }
    }

    public void setPhotoPath(String photoPath) {
        this.photoFilePath = photoPath;
    }

    public void setLayoutStyle(String layoutStyle) {
        this.layoutStyle = layoutStyle;
    }


    @Override
    public void onScrollChanged() {
        View view = scrollView.getChildAt(0);
        // diff is zero only at the very bottom; for example, a child with top 0 and bottom 2000, a
        // height of 800 and scrollY 1200 gives 2000 minus 2000, which is 0, so navigation is shown
        // with 4000 passed to showNav.
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY() + view.getTop()));
        if (diff == 0) {
            ((Questionnaire) getActivity()).showNav(4000);
        }
    }
}
