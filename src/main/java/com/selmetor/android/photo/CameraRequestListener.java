/*
 * Launches the device camera from a click, after making sure READ_EXTERNAL_STORAGE is granted to
 * the support-library fragment it wraps. onClick either starts the capture at once or asks for the
 * permission, sometimes first showing a snackbar that explains why. The host fragment must pass
 * its permission callback to handleOnRequestPermissionResult, which calls performAction when the
 * permission is granted. performAction chooses the output file and sends an image-capture intent.
 * Its result arrives in the fragment's onActivityResult under PhotoUtil.TAKE_PICTURE, where
 * getFile tells which file the camera wrote.
 */
package com.selmetor.android.photo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.selmetor.management.library.SelmetorApplication;

import java.io.File;
import java.text.MessageFormat;
import java.util.UUID;

public class CameraRequestListener implements View.OnClickListener
{
    /**
     * Request code that ties the permission callback back to this listener;
     * handleOnRequestPermissionResult ignores any other code.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXT_STORAGE = 712;

    private Fragment fragment;
    /**
     * Output target for the camera; null means performAction makes up a name, and once set it is
     * kept, so later clicks reuse and overwrite the same file until setFile changes it.
     */
    private File file;

    public CameraRequestListener(Fragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        int permissionCheck = ContextCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            // True when the user refused before without opting out of further prompts, so an
            // explanation is shown before the system dialog.
            boolean shouldShowRationale = fragment.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                final Snackbar snackbar =
                        Snackbar.make(fragment.getView(), "Please grant access to take and store photos", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("GRANT", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request the permission
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXT_STORAGE);
                        // An indefinite snackbar stays until closed, so the action dismisses it
                        // after requesting.
                        snackbar.dismiss();
                    }
                });

                snackbar.show();
            } else {
                // If not, request the permission
                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXT_STORAGE);
            }
        }
        else {
            performAction();
        }
    }

    public void performAction()
    {
        if (file == null)  {
            // A random UUID string u gives the name u.jpg, so repeated captures do not collide.
            final String fileName = MessageFormat.format("{0}.jpg", UUID.randomUUID().toString());
            setFile(new File(SelmetorApplication.getDir(), fileName));
        }

        Uri fileUri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full image to this file instead of returning
        // a thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        fragment.startActivityForResult(intent, PhotoUtil.TAKE_PICTURE);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void handleOnRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXT_STORAGE:
                // An empty grantResults, as when the request is interrupted, is treated as a
                // refusal.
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
