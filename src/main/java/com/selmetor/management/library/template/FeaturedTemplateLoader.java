/*
 * Loads featured templates on a background thread. It reads the featured server ids stored under
 * "com.selmetor.featured" in the "SelmetorSettings" preferences, queries the content resolver once
 * per id, and returns every matching template as an array. Loading is forced each time the loader
 * starts. After the results are collected, a download of featured items runs on the same thread
 * when the last sync stamp is ten or more minutes old.
 */
package com.selmetor.management.library.template;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.DateUtils;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class FeaturedTemplateLoader extends AsyncTaskLoader<Template[]> {
    private String[] templateIds;

    public FeaturedTemplateLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Forcing here means every start runs loadInBackground again rather than waiting for a
        // content change.
        forceLoad();
    }

    public void setSelectedId(String[] templateIds){
        this.templateIds = templateIds;
    }

    @Override
    public Template[] loadInBackground() {
        Context context = getContext();

        ArrayList<Template> featuredTemplates = new ArrayList<Template>(0);
        SharedPreferences preferences = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
        Set<String> featuredIDList = preferences.getStringSet("com.selmetor.featured", new HashSet<String>(0));
        TemplateCursorUtil util = TemplateCursorUtil.getInstance();
        ContentResolver cr = context.getContentResolver();
        if(featuredIDList.size() > 0){
            // Each id gets its own query: an id with no rows adds nothing, and an id matching
            // several rows adds all of them.
            for (String serverId : featuredIDList){
                String where = BaseCursorUtil.getWhereEqualToString("template_serverId", serverId);
                Template[] items = util.getItems(cr, where);
                Collections.addAll(featuredTemplates, items);
            }
        }

        long currentTime =
                new Date().getTime();
        // The default equals the threshold, so a missing "lastFeaturedSync" always triggers a
        // download; e.g. now=1,000,000 ms gives 400,000 for both sides, and 400,000 <= 400,000.
        long syncTime = preferences.getLong("lastFeaturedSync", (currentTime - (DateUtils.MINUTE_IN_MILLIS * 10)));
        if (syncTime <= (currentTime - (DateUtils.MINUTE_IN_MILLIS * 10))) {
            // Download data in this thread, in the background because this will only be run if asynctask is.
            FeaturedItemsDownloader.download(context);
        }

        // The list was built before the download, so newly downloaded featured items show up only
        // on a later load.
        return featuredTemplates.toArray(new Template[featuredTemplates.size()]);
    }
}
