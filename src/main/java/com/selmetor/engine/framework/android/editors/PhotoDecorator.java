/*
 * Holds the photo-header state that step edit fragments share: the stored photo path, the camera
 * target path, and the fullscreen and progress flags. It also drives the header views found under
 * topView. Fragments restore and save that state through a Bundle, and start a background download
 * when the stored photo is not on disk. They call updateImage, which posts to the header frame,
 * sizes the image and top spacer for fullscreen or half mode, then either scales the photo file
 * into the image view or hides the fullscreen buttons. Subclasses supply updateBackground, which
 * runs at the end of each layout toggle, and setTopView must come before any view method.
 */
package com.selmetor.engine.framework.android.editors;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selmetor.android.photo.HandlerExtension;
import com.selmetor.android.photo.IfcPhotoDecorator;
import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.file.FileObjectDownloader;

import java.io.File;

/**
 * basic Photo Decorator implementation
 * - attribute methods etc
 * - relevant UI update logic, for calling with fragments
 */
public abstract class PhotoDecorator implements IfcPhotoDecorator {

    /**
     * Photo paths are relative to SelmetorApplication.getDir(); this form omits the extension, so
     * gallery file names keep their own.
     */
    protected static final String FORMAT_PHOTO_PATH_NO_EXT = "flowpics/{0}";
    /**
     * Same relative folder with a fixed .jpg suffix; MessageFormat fills {0}, so a UUID string
     * gives flowpics/<uuid>.jpg.
     */
    static final String FORMAT_PHOTO_PATH = "flowpics/{0}.jpg";
    /**
     * Regular expression matching a path built by FORMAT_PHOTO_PATH: the folder, then one or more
     * letters, digits or hyphens, then .jpg, so a random UUID name fits it.
     */
    static final String PATTERN_JPG = "flowpics\\/[a-zA-Z0-9\\-]+\\.jpg";

    /**
     * ARGB colours used as the two ends of the background animations; the dark one carries alpha
     * 0x66 out of 0xFF, the other is fully transparent.
     */
    public static final int HEX_TRANSL_DARK = 0x66222222;
    public static final int HEX_TRANSPARENT = 0x0;


    /**
     * Bundle keys shared by restoreDecorator and saveDecoratorState; both sides must use the same
     * keys or restored values come back as null or false.
     */
    protected static final String KEY_PHOTO_PATH = "photo_path";
    private static final String KEY_CAMERA_PATH = "camera_path";
    protected static final String KEY_SHOWFULLSCR = "fullscreen";

    /**
     * Path of the shown photo relative to SelmetorApplication.getDir(); null or empty means no
     * photo, and doesFileExist then reports false.
     */
    public String photoFilePath;
    /**
     * Relative target path for the next camera capture; it is saved and restored so a capture that
     * returns after recreation still maps to the same name.
     */
    public String cameraFilePath;

    /**
     * Read by every layout and background method, so callers flip it first and then call
     * toggleScreenView.
     */
    public boolean showFullscreen;

    /**
     * Set by requestFileDownload and read by the private updateImage to show or hide the progress
     * view.
     */
    public boolean showProgressIndicator;

    /**
     * Root under which all header views are looked up; it stays null until setTopView, so view
     * methods called earlier fail.
     */
    protected View topView;


    /**
     * On a first start the Bundle is null and the fields keep their current values; otherwise all
     * three fields are overwritten, even with null.
     */
    public void restoreDecorator(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            photoFilePath = savedInstanceState.getString(KEY_PHOTO_PATH);
            showFullscreen = savedInstanceState.getBoolean(KEY_SHOWFULLSCR);

            cameraFilePath = savedInstanceState.getString(KEY_CAMERA_PATH);
        }
    }

    /**
     * Writes the same three values restoreDecorator reads; outState must not be null.
     */
    public void saveDecoratorState(Bundle outState) {
        outState.putString(KEY_PHOTO_PATH, photoFilePath);
        outState.putBoolean(KEY_SHOWFULLSCR, showFullscreen);

        outState.putString(KEY_CAMERA_PATH, cameraFilePath);
    }


    /**
     * True only for a non-empty path whose file is absent under the app directory; a null or empty
     * path gives false here and also false from doesFileExist.
     */
    public static boolean isFileMissing(String photoPath) {

        boolean missing = false;

        if (!TextUtils.isEmpty(photoPath)) {

            File externalFile = new File(SelmetorApplication.getDir(), photoPath);
            if (!externalFile.exists()) {
                missing = true;
            }
        }

        return missing;
    }


    @Override
    public void setShowingProgress(boolean value) {
        showProgressIndicator = value;
    }

    @Override
    public boolean isShowingProgress() {
        return showProgressIndicator;
    }


    public void requestFileDownload() {
        // The flag is overwritten, so a file already present or an empty path also clears any
        // earlier progress state.
        showProgressIndicator = requestDownload(photoFilePath, this);
    }

    // starts the download service for a missing file; returns whether progress should be shown
    public static boolean requestDownload(String photoFilePath, IfcPhotoDecorator ifcPhotoDecorator) {

        boolean progressIndicator = false;

        if (isFileMissing(photoFilePath)) {

            Intent objectDownloader = new Intent(SelmetorApplication.getContext(), FileObjectDownloader.class);

            Bundle downloadArguments = new Bundle();
            // Only the last path segment is sent as the file id, e.g. flowpics/abc.jpg gives
            // abc.jpg.
            File answerImgFile = new File(photoFilePath);
            String fileId = answerImgFile.getName();
            downloadArguments.putString("fileId", fileId);
            // The handler is built around the given decorator and handed to the service as a
            // Messenger, which gives the service a channel to send messages back.
            HandlerExtension serviceHandler = new HandlerExtension(ifcPhotoDecorator);

            Messenger messenger = new Messenger(serviceHandler);
            objectDownloader.putExtra("Messenger", messenger);
            objectDownloader.putExtras(downloadArguments);

            SelmetorApplication.getContext().startService(objectDownloader);

            // True as soon as the service is started, before any file has arrived.
            progressIndicator = true;
        }
        return progressIndicator;
    }

    /**
     * A null or empty path gives false without touching the file system; otherwise the path is
     * resolved under the app directory.
     */
    public static boolean doesFileExist(String photoPath) {

        boolean exist;
        if (TextUtils.isEmpty(photoPath)) {
            exist = false;
        } else {
            File externalFile = new File(SelmetorApplication.getDir(), photoPath);
            exist = externalFile.exists();
        }

        return exist;
    }

    @Override
    public void updateImage() {

        // The work is posted to the frame's queue so it runs on the UI thread after work already
        // queued, such as a pending layout, letting getToggleHeight read a measured height.
        final View view = topView.findViewById(R.id.photo_deco_top_frame);
        view.post(new Runnable() {
            @Override
            public void run() {

                View photoButtonFullscreen = view.findViewById(R.id.photo_button_full_screen);
                View PhotoButtonReturnFromFullscreenView = view.findViewById(R.id.photo_return_from_fullscreen_button);

                toggleScreenView(photoButtonFullscreen, PhotoButtonReturnFromFullscreenView);
                // The path is read when the runnable runs, not when it is posted, so a change made
                // in between is picked up.
                String currentPath = photoFilePath;
                updateImage(currentPath, view);
            }
        });
    }



    /**
     * Shows or hides the progress view, then either shows the photo or clears the image and
     * collapses the header to the action bar height.
     */
    private void updateImage(String photoFilePath, final View topView) {


        final ImageView fullScreenImage = (ImageView) topView.findViewById(R.id.photo_deco_full_image);
        View progress = topView.findViewById(R.id.photo_deco_progress);
        progress.setVisibility(showProgressIndicator ? View.VISIBLE : View.GONE);

        boolean hasPhoto = doesFileExist(photoFilePath);

        if (hasPhoto) {
            // file exists
            topView.findViewById(R.id.photo_deco_image_frame).setVisibility(View.VISIBLE);
            topView.findViewById(R.id.photo_deco_small_photo_frame).setVisibility(View.VISIBLE);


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
            // Clears any previously shown bitmap so a removed or missing photo no longer appears.
            fullScreenImage.setImageResource(android.R.color.transparent);


            View photoButtonFullscreen = topView.findViewById(R.id.photo_button_full_screen);

            // The fullscreen buttons may be absent from a layout, so each is null-checked before
            // hiding.
            if (photoButtonFullscreen != null) {
                photoButtonFullscreen.setVisibility(View.INVISIBLE);
            }

            View PhotoButtonReturnFromFullscreenView = topView.findViewById(R.id.photo_return_from_fullscreen_button);

            if (PhotoButtonReturnFromFullscreenView != null) {
                PhotoButtonReturnFromFullscreenView.setVisibility(View.INVISIBLE);
            }

            // With no photo the top frame gets the action bar height, e.g. the theme's value, or
            // 55 px when the attribute cannot be resolved.
            setSpaceForTopRow(topView, getActionBarSize());

        }
    };


    /**
     * Swaps which of the two buttons is visible for the current mode: fullscreen shows only the
     * return button, half mode only the fullscreen button; then applies the layout.
     */
    public void toggleScreenView(View photoButtonFullscreen, View PhotoButtonReturnFromFullscreenView) {

        // hide action bar buttons
        if (photoButtonFullscreen != null) {
            photoButtonFullscreen.setVisibility(showFullscreen ? View.INVISIBLE : View.VISIBLE);
        }

        if (PhotoButtonReturnFromFullscreenView != null) {
            PhotoButtonReturnFromFullscreenView.setVisibility(showFullscreen ? View.VISIBLE : View.INVISIBLE);
        }

        toggleScreenView();

    }


    /**
     * Applies showFullscreen to the footer spacer, the image height and the top frame, then lets
     * the subclass restyle the background.
     */
    public void toggleScreenView() {

        View spaceView = topView.findViewById(R.id.photo_deco_footer_space);
        if (spaceView != null) {
            // hide space to all sides:
            spaceView.setVisibility(showFullscreen ? View.GONE : View.VISIBLE);
        }

        int toggleHeight = getToggleHeight();
        final View fullScreenImage = topView.findViewById(R.id.photo_deco_full_image);

        // Fullscreen fills the parent; half mode uses the height from getToggleHeight.
        LinearLayout.LayoutParams photoFrameLayoutParams = showFullscreen ?
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) :
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toggleHeight);

        fullScreenImage.setLayoutParams(photoFrameLayoutParams);

        int actionbarSize = getActionBarSize();
        // in full, another height param needed for top frame's space
        int topFrameHeight = showFullscreen ? actionbarSize : toggleHeight;
        // Half mode with a 1400 px top view: toggleHeight 700, so the frame gets max(700, 56) =
        // 700. Fullscreen: topFrameHeight is the action bar size, so the frame shrinks to e.g. 56.
        setSpaceForTopRow(topView, Math.max(topFrameHeight, actionbarSize));

        // Called last so the subclass sees the layout and flag already applied.
        updateBackground(topView);
    }

    protected abstract void updateBackground(View topView);


    /**
     * Fullscreen returns the whole measured height; half mode returns half of it, capped at 1000
     * px, e.g. 2400 gives 1000. Before the first measure the result is 0.
     */
    public int getToggleHeight() {
        int toggleHeight = topView.getMeasuredHeight();
        System.out.println("H: " + toggleHeight);
        toggleHeight = showFullscreen ? toggleHeight : Math.min(toggleHeight / 2, 1000);
        return toggleHeight;
    }

    /**
     * Reads the theme's actionBarSize through the application context, falling back to 55 px, and
     * recycles the TypedArray after use.
     */
    public int getActionBarSize() {

        int[] attrs = new int[]{android.R.attr.actionBarSize};
        TypedArray values = SelmetorApplication.getContext().obtainStyledAttributes(attrs);
        int actionBarSize = values.getDimensionPixelSize(0, 55);
        values.recycle();
        return actionBarSize;
    }

    /**
     * Replaces the frame's layout params with full width and the given height and makes the frame
     * visible; nothing happens when the frame is absent.
     */
    public void setSpaceForTopRow(View topView, int topFrameHeight) {
        View photoFrameView = topView.findViewById(R.id.photo_deco_small_photo_frame);
        if (photoFrameView != null) {
            LinearLayout.LayoutParams photoFrameLayoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topFrameHeight);
            photoFrameView.setLayoutParams(photoFrameLayoutParams);
            photoFrameView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * With a photo, fades from transparent to the dark tint; without one, the reverse.
     */
    public void animateBackgroundChange(boolean hasPhoto, View quesView) {
        toggleColor(hasPhoto, quesView, HEX_TRANSPARENT, HEX_TRANSL_DARK);
    }

    /**
     * hasPhoto true animates first to second, false animates second to first, over 300 ms.
     * ObjectAnimator reaches the view through its backgroundColor property setter.
     */
    public static void toggleColor(boolean hasPhoto, View quesView, int first, int second) {
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(quesView, "backgroundColor", new ArgbEvaluator(),
                hasPhoto ? first : second,
                hasPhoto ? second : first);
        colorAnim.setDuration(300);
        colorAnim.start();
    }

    /**
     * With a photo, fades from white to the dark tint; without one, back to white.
     */
    public void animateBackgroundChangeWhiteTrans(boolean hasPhoto, View quesView) {
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(quesView, "backgroundColor", new ArgbEvaluator(),
                hasPhoto ? Color.WHITE : HEX_TRANSL_DARK,
                hasPhoto ? HEX_TRANSL_DARK : Color.WHITE);
        colorAnim.setDuration(300);
        colorAnim.start();
    }

    /**
     * With a photo, fades from white to transparent; without one, from transparent to white.
     */
    public void animateBackgroundChangeWhiteOnly(boolean hasPhoto, View quesView) {
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(quesView, "backgroundColor", new ArgbEvaluator(),
                hasPhoto ? Color.WHITE : HEX_TRANSPARENT,
                hasPhoto ? HEX_TRANSPARENT : Color.WHITE);
        colorAnim.setDuration(300);
        colorAnim.start();
    }

    /**
     * Same colours and direction as animateBackgroundChange.
     */
    public void animateBackgroundChangeTransProtected(boolean hasPhoto, View quesView) {
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(quesView, "backgroundColor", new ArgbEvaluator(),
                hasPhoto ? HEX_TRANSPARENT : HEX_TRANSL_DARK,
                hasPhoto ? HEX_TRANSL_DARK : HEX_TRANSPARENT);
        colorAnim.setDuration(300);
        colorAnim.start();
    }

    public void setTopView(View topView) {
        this.topView = topView;
    }

}
