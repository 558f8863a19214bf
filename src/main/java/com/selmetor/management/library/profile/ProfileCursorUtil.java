/*
 * Maps Profile objects to and from the profile table's cursor rows, ContentValues and Bundles,
 * using the column keys defined by ProfileContentProvider. One lazily created instance is shared
 * through getInstance. getNext reads a row by plain column names or by prefixed names.
 * extractFromBundle and copyStateToBundle move the same fields through a Bundle, which the edit
 * fragment uses to keep its state across recreation. getContentValues builds the values that are
 * written to the provider.
 */
package com.selmetor.management.library.profile;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.util.Date;

public class ProfileCursorUtil extends BaseCursorUtil<Profile> {
    private static ProfileCursorUtil util;

    private ProfileCursorUtil() {
        //just to avoid initialization
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static ProfileCursorUtil getInstance() {
        if(util == null) util = new ProfileCursorUtil();
        return util;
    }


    @Override
    public Profile[] getArrayOfCount(int count) {
        return new Profile[count];
    }

    @Override
    public Profile getNext(Cursor cursor, String prefix) {
        Profile profile = new Profile();
            profile.setId(getLong(cursor, prefix + ProfileContentProvider.KEY_ID));
            profile.setAbout(getString(cursor, prefix + ProfileContentProvider.KEY_ABOUT));
            profile.setName(getString(cursor, prefix + ProfileContentProvider.KEY_NAME));
            profile.setLocation(getString(cursor, prefix + ProfileContentProvider.KEY_LOCATION));
            profile.setPhotoPath(getString(cursor, prefix + ProfileContentProvider.KEY_PHOTOPATH));
            profile.setSyncStatus(getString(cursor, prefix + ProfileContentProvider.KEY_SYNCSTATUS));
            profile.setTitle(getString(cursor, prefix + ProfileContentProvider.KEY_TITLE));
            profile.setPersonId(getString(cursor, prefix + ProfileContentProvider.KEY_PERSONID));
            profile.setLastUpdated(getDate(cursor, prefix + ProfileContentProvider.KEY_LASTUPDATE));
        return profile;
    }

    @Override
    public Profile getNext(Cursor cursor) {
        Profile profile = new Profile();
            profile.setId(getLong(cursor, ProfileContentProvider.KEY_ID));
            profile.setAbout(getString(cursor, ProfileContentProvider.KEY_ABOUT));
            profile.setName(getString(cursor, ProfileContentProvider.KEY_NAME));
            profile.setLocation(getString(cursor, ProfileContentProvider.KEY_LOCATION));
            profile.setPhotoPath(getString(cursor, ProfileContentProvider.KEY_PHOTOPATH));
            profile.setSyncStatus(getString(cursor, ProfileContentProvider.KEY_SYNCSTATUS));
            profile.setTitle(getString(cursor, ProfileContentProvider.KEY_TITLE));
            profile.setPersonId(getString(cursor, ProfileContentProvider.KEY_PERSONID));
            profile.setLastUpdated(getDate(cursor, ProfileContentProvider.KEY_LASTUPDATE));

        return profile;
    }

    @Override
    public Profile extractFromBundle(Bundle bundle, Profile profile) {
        // Bundle.getLong returns 0 for a missing key, so an absent id becomes 0 and an absent
        // update time becomes the epoch date.
        profile.setId(bundle.getLong(ProfileContentProvider.KEY_ID));
        profile.setAbout(bundle.getString(ProfileContentProvider.KEY_ABOUT));
        profile.setLocation(bundle.getString(ProfileContentProvider.KEY_LOCATION));
        profile.setName(bundle.getString(ProfileContentProvider.KEY_NAME));
        profile.setPersonId(bundle.getString(ProfileContentProvider.KEY_PERSONID));
        profile.setSyncStatus(bundle.getString(ProfileContentProvider.KEY_SYNCSTATUS));
        profile.setPhotoPath(bundle.getString(ProfileContentProvider.KEY_PHOTOPATH));
        profile.setTitle(bundle.getString(ProfileContentProvider.KEY_TITLE));
        // The update time travels as milliseconds, matching the getTime value that
        // copyStateToBundle writes.
        profile.setLastUpdated(new Date(bundle.getLong(ProfileContentProvider.KEY_LASTUPDATE)));
        return profile;
    }

    /**
     * The profile's lastUpdated must not be null because its getTime is called; the edit fragment
     * stamps it just before calling this.
     */
    public void copyStateToBundle(Bundle bundle, Profile profile) {
        bundle.putLong(ProfileContentProvider.KEY_ID, profile.getId());
        bundle.putString(ProfileContentProvider.KEY_ABOUT, profile.getAbout());
        bundle.putString(ProfileContentProvider.KEY_LOCATION, profile.getLocation());
        bundle.putString(ProfileContentProvider.KEY_NAME, profile.getName());
        bundle.putString(ProfileContentProvider.KEY_PERSONID, profile.getPersonId());
        bundle.putString(ProfileContentProvider.KEY_PHOTOPATH, profile.getPhotoPath());
        bundle.putString(ProfileContentProvider.KEY_TITLE, profile.getTitle());
        bundle.putString(ProfileContentProvider.KEY_SYNCSTATUS, profile.getSyncStatus());
        bundle.putLong(ProfileContentProvider.KEY_LASTUPDATE, profile.getLastUpdated().getTime());
    }

    @Override
    public ContentValues getContentValues(Profile profile) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ProfileContentProvider.KEY_NAME, profile.getName());
        contentValues.put(ProfileContentProvider.KEY_ABOUT, profile.getAbout());
        contentValues.put(ProfileContentProvider.KEY_TITLE, profile.getTitle());
        contentValues.put(ProfileContentProvider.KEY_LOCATION, profile.getLocation());
        contentValues.put(ProfileContentProvider.KEY_PHOTOPATH, profile.getPhotoPath());
        contentValues.put(ProfileContentProvider.KEY_PERSONID, profile.getPersonId());
        contentValues.put(ProfileContentProvider.KEY_SYNCSTATUS, profile.getSyncStatus());
        setContentValueDate(contentValues, ProfileContentProvider.KEY_LASTUPDATE, profile.getLastUpdated());
        return contentValues;
    }

    @Override
    public Uri getDefaultContentUri() {
        return ProfileContentProvider.CONTENT_URI;
    }
}
