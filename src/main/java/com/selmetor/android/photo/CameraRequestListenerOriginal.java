/*
 * Starts the camera from a click for a framework android.app.Fragment, with READ_EXTERNAL_STORAGE
 * handled through the compat helpers. ContextCompat checks the permission against the fragment's
 * activity, ActivityCompat decides whether to explain first, and FragmentCompat sends the request.
 * The host must forward its permission result to handleOnRequestPermissionResult, which continues
 * with performAction when the permission is granted. performAction fixes the output file in the
 * file field and launches the capture intent. The result arrives in the fragment's
 * onActivityResult under PhotoUtil.TAKE_PICTURE, where getFile names the written file.
 */
package com.selmetor.android.photo;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.selmetor.management.library.SelmetorApplication;

import java.io.File;
import java.text.MessageFormat;
import java.util.UUID;

public class CameraRequestListenerOriginal implements View.OnClickListener
{
    /**
     * Permission request code checked in handleOnRequestPermissionResult; any other code is
     * ignored there.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXT_STORAGE = 812;

    private Fragment fragment;
    /**
     * Null until performAction or setFile sets it; once set, every later capture targets the same
     * file.
     */
    private File file;

    public CameraRequestListenerOriginal(Fragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        // The activity serves as context and as the subject of the rationale check, so the
        // fragment must be attached when clicked.
        Activity activity = fragment.getActivity();
        boolean hasPermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // True after an earlier refusal that still allows prompting, which leads to the
            // explanatory snackbar with a GRANT action.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                final Snackbar snackbar =
                        Snackbar.make(fragment.getView(), "Please grant access to take and store photos", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("GRANT", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request the permission
                        FragmentCompat.requestPermissions(fragment, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_READ_EXT_STORAGE);
                        // Needed because LENGTH_INDEFINITE keeps the snackbar up until it is
                        // dismissed.
                        snackbar.dismiss();
                    }
                });

                snackbar.show();
            } else {
                // If not, request the permission
                FragmentCompat.requestPermissions(fragment, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_READ_EXT_STORAGE);
            }
        }
        else {
            performAction();
        }
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void performAction()
    {
        if (file == null)  {
            // PhotoUtil.EXT_JPG turns a random UUID string u into u.jpg, placed in the storage
            // directory.
            final String fileName = MessageFormat.format(PhotoUtil.EXT_JPG, UUID.randomUUID().toString());
            setFile(new File(SelmetorApplication.getDir(), fileName));
        }

        Uri fileUri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full-size image to this file rather than
        // returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        fragment.startActivityForResult(intent, PhotoUtil.TAKE_PICTURE);
    }

    public void handleOnRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXT_STORAGE:
                // No grant results, as when the request is interrupted, counts as refused and
                // shows the snackbar.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performAction();
                } else {
                    Snackbar snackbar =
                            Snackbar.make(fragment.getView(), "No access given! Selmetor will not work with your camera.", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                break;
            default:
                break;
        }
    }

}
