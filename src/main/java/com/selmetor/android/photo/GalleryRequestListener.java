/*
 * Opens the gallery picker from a click once READ_EXTERNAL_STORAGE is granted to the
 * support-library fragment it wraps. Without the permission, onClick asks for it, first showing a
 * snackbar when an explanation is due. The host fragment must route its permission callback to
 * handleOnRequestPermissionResult, which calls performAction when the permission is granted. The
 * picked image comes back in the fragment's onActivityResult under PhotoUtil.RESULT_LOAD_IMAGE.
 */
package com.selmetor.android.photo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class GalleryRequestListener implements android.view.View.OnClickListener
{
    /**
     * Public so the host fragment can recognise this listener's permission callback; other codes
     * are ignored here.
     */
    public static final int PERMISSIONS_REQUEST_READ_EXT_STORAGE = 5542;

    private final Fragment fragment;

    public GalleryRequestListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        int permissionCheck = ContextCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
            // True after an earlier refusal that did not opt out of further prompts; then a
            // snackbar with a GRANT action asks first.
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
                        // An indefinite snackbar stays until dismissed, so the action closes it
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
        // onActionBegin and onActionDone do nothing here and exist for subclasses to override
        // around the launch.
        onActionBegin();
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        fragment.startActivityForResult(i, PhotoUtil.RESULT_LOAD_IMAGE);
        // startActivityForResult returns at once, so onActionDone runs before the user has picked
        // anything.
        onActionDone();
    }

    public void onActionDone() {}
    public void onActionBegin() {}

    public void handleOnRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXT_STORAGE:
                // An empty grantResults, from an interrupted request, is treated like a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performAction();
                } else {
                    Snackbar snackbar =
                            Snackbar.make(fragment.getView(), "No access given! Selmetor will not work with your Photo Gallery.", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
                break;
            default:
                break;
        }
    }

}
