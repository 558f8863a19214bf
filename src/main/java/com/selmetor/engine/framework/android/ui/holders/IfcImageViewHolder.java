package com.selmetor.engine.framework.android.ui.holders;

import android.view.View;

import com.selmetor.android.photo.IfcPhotoDecorator;

/**
 * Interface for those ViewHolders that can use a photo decorator to load images.
 * This interface allows these stages in the lifecycle to be overridden in implementations that have to do
 * additional business when these events occur.
 */
public interface IfcImageViewHolder extends IfcPreviewHolder {


    /**
     * Decorator used to load this holder's image; may be null when the holder has no photo.
     */
    IfcPhotoDecorator getPhotoDecorator();

    /**
     * This method restores image resources that were released earlier.
     * @param view
     */
    void restoreLargeBitmaps(View view);

    /**
     * This method relinquishes image resources to save memory.
     * @param view
     */
    void clearLargeBitmaps(View view);
}
