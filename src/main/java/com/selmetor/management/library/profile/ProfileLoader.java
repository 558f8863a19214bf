/*
 * Loads profiles from the profile content provider for BasicDataLoader, turning cursor rows into
 * Profile objects and supplying an empty Profile from getEmptyObject. When a data item id above
 * zero is set, the URI points at that single row; otherwise it points at the whole table.
 */
package com.selmetor.management.library.profile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.content.BasicDataLoader;

public class ProfileLoader extends BasicDataLoader<Profile> {


    public ProfileLoader(Context context) {
        super(context);
    }

    @Override
    protected Profile getEmptyObject() {
        return new Profile();
    }

    @Override
    protected Profile[] extractDataObjects(Cursor cursor) {
        return ProfileCursorUtil.getInstance().extractArrayFromCursor(cursor);
    }

    @Override
    protected Uri getContentUri() {
        Uri contentUri = ProfileContentProvider.CONTENT_URI;
        long dataItemId = getDataItemId();
        if (dataItemId > 0) {
            contentUri = Uri.withAppendedPath(contentUri, String.valueOf(dataItemId));
        }
        return contentUri;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // forceLoad runs a query on every start, so returning to the screen loads again.
        forceLoad();
    }
}
