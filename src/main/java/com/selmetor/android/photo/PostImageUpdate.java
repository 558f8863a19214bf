/*
 * Runnable that loads an image file into an ImageView through PhotoUtil.scaleBitmap, using the
 * larger sample factor and never deleting the file.
 */
package com.selmetor.android.photo;

import android.widget.ImageView;

import java.io.File;

public class PostImageUpdate implements Runnable
{
    private ImageView imageView;
    private File imageFile;

    public PostImageUpdate(File imageFile, ImageView imageView)
    {
        this.imageFile = imageFile;
        this.imageView = imageView;
    }

    @Override
    public void run()
    {
        // scaleBitmap reads the view's size when called, so this must run once the view has a
        // nonzero width and height.
        PhotoUtil.scaleBitmap(imageFile, imageView, false, false);
        imageFile = null;
        imageView = null;
    }
}
