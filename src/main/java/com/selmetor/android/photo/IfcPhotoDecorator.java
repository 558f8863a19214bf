/*
 * Contract for a photo view with a progress state and an image refresh.
 */
package com.selmetor.android.photo;

public interface IfcPhotoDecorator
{
    boolean isShowingProgress();
    void setShowingProgress(boolean showingProgress);

    void updateImage();

}
