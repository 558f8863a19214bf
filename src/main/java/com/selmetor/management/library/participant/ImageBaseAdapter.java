/*
 * Gives list adapters a way to show images from local storage and to fetch the ones that are
 * missing. startImageDownload passes the path to the FileObjectDownloader service together with a
 * Messenger. When the service replies, HandlerExtension checks that the file now exists and calls
 * updateImage, which posts the bitmap work to the ImageView's own thread. Subclasses must set
 * context and inflater before use.
 */
package com.selmetor.management.library.participant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.file.FileObjectDownloader;

import java.io.File;

public abstract class ImageBaseAdapter extends BaseAdapter {

    protected Activity context;
    protected LayoutInflater inflater;

    /**
     * Update an image on the main thread
     * Scenario: async thread wishes to set a bitmap, this may be off the main thread
     * @param imageView
     * @param filename
     */
    public static void updateImage(final ImageView imageView, final String filename) {
        imageView.setVisibility(View.VISIBLE);
        // post queues the runnable on the view's UI thread, so this may be called from any thread.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // filename is resolved against the directory returned by
                // SelmetorApplication.getDir().
                File file = new File(SelmetorApplication.getDir(), filename);
                imageView.setBackground(null);
                PhotoUtil.scaleBitmap(file, imageView, false, true);
            }
        });
    }

    public void startImageDownload(String filepath, ImageView picture) {
        Intent intent = new Intent(context, FileObjectDownloader.class);
        Bundle bundle = new Bundle();
        File file = new File(filepath);
        String filename = file.getName();
        // The service gets both the bare file name and the full path; for example, /a/b/p.jpg
        // sends fileId p.jpg.
        bundle.putString("fileId", filename);
        bundle.putString("filePath", filepath);
        // The Handler binds to the looper of the calling thread, so replies are handled on that
        // thread.
        Messenger msgr = new Messenger(new HandlerExtension(picture, filepath));
        intent.putExtra("Messenger", msgr);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    protected static final class HandlerExtension extends Handler {
        private ImageView imageView;
        private String filePath;

        public HandlerExtension(ImageView imageView, String filePath) {
            this.imageView = imageView;
            this.filePath = filePath;
        }
        @Override
        public void handleMessage(Message m) {
            if (PhotoUtil.doesImageExistInStorage(filePath)) {
                   updateImage(imageView, filePath);
            }
            // The view reference is dropped after the first reply, so the handler no longer holds
            // the view.
            imageView = null;
        }
    }

}
