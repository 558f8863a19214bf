/*
 * Opens the image picker on click for a framework android.app.Fragment, using the compat helpers
 * for the permission steps. ContextCompat checks READ_EXTERNAL_STORAGE against the fragment's
 * activity, and FragmentCompat decides on a rationale and issues the request. When a request is
 * needed, the host fragment must pass its permission result to handleOnRequestPermissionResult.
 * That method starts the picker if the permission is granted and shows a snackbar otherwise. The
 * chosen image arrives in the fragment's onActivityResult with PhotoUtil.RESULT_LOAD_IMAGE.
 */
package com.selmetor.android.photo;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class GalleryRequestListenerOriginal implements android.view.View.OnClickListener
{
    /**
     * Request code matched in handleOnRequestPermissionResult; public so the host can route its
     * callback here.
     */
    public static final int PERMISSIONS_REQUEST_READ_EXT_STORAGE = 9912;

    private final Fragment fragment;

    public GalleryRequestListenerOriginal(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Uses the fragment's activity as context, so the fragment must be attached when clicked.
        boolean hasPermission = (ContextCompat.checkSelfPermission(fragment.getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // True when the user refused earlier but still allows prompting, which triggers the
            // explanatory snackbar.
            boolean shouldShowRationale = FragmentCompat.shouldShowRequestPermissionRationale(fragment,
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
                        // Manual dismiss is needed since LENGTH_INDEFINITE never times out.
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

    public void performAction()
    {
        onActionBegin();
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        fragment.startActivityForResult(i, PhotoUtil.RESULT_LOAD_IMAGE);
        // Runs right after the picker is launched, not when a result returns.
        onActionDone();
    }

    /**
     * No-op hooks around the launch, left for subclasses.
     */
    public void onActionDone() {}
    public void onActionBegin() {}

    public void handleOnRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXT_STORAGE:
                // Empty results, as after an interrupted request, fall through to the refusal
                // snackbar.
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
