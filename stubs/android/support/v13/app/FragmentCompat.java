package android.support.v13.app;

import android.app.Fragment;

/**
 * Stand-in for the support-v13 FragmentCompat, which no repository serves. Only the two methods
 * the app calls are here; both hand on to the platform Fragment, which has them since API 23.
 */
public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Unlike FragmentCompat, this fails below API 23.
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
