/*
 * Loads every template row from the template provider as an array, most recently updated first.
 */
package com.selmetor.management.library.template;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.content.BasicArrayDataLoader;

public class TemplateArrayLoader extends BasicArrayDataLoader<Template> {

    public TemplateArrayLoader(Context ctx) {
        super(ctx);
    }

    @Override
    protected Template[] extractDataArray(Cursor cursor) {
        return TemplateCursorUtil.getInstance().extractArrayFromCursor(cursor);
    }

    @Override
    protected Uri getContentUri() {
        return TemplateContentProvider.CONTENT_URI;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // we need to trigger getting the data from the DB
        forceLoad();
    }

    @Override
    public String getSortOrder() {
        // Sorts on the last-update column, newest first.
        return TemplateContentProvider.KEY_LASTUPDATE + " DESC";
    }
}
