/*
 * Handler that, on any message, turns off the decorator's progress state, refreshes its image,
 * then drops the reference, so one instance serves one message.
 */
package com.selmetor.android.photo;

import android.os.Handler;
import android.os.Message;

public class HandlerExtension extends Handler
{
    private IfcPhotoDecorator photoDecorator;

    public HandlerExtension(IfcPhotoDecorator photoDecorator)
    {
        this.photoDecorator = photoDecorator;
    }

    @Override
    public void handleMessage(Message msg)
    {
        photoDecorator.setShowingProgress(false);
        photoDecorator.updateImage();
        photoDecorator = null;
    }

}
