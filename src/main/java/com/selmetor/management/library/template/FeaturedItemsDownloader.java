/*
 * Fetches the featured template list from the sync service and keeps local copies of it.
 * download() starts the service, and onHandleIntent makes a blocking call on the service's worker
 * thread. Only an HTTP 200 response with a non-empty body is passed to handleTemplates.
 * handleTemplates inserts or updates each template by its server id, then records the sync time
 * and the set of featured ids in shared preferences.
 */
package com.selmetor.management.library.template;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.BaseResourceSyncClientFactory;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Response;

public class FeaturedItemsDownloader extends IntentService {

    private static final String FEATURED_DOWNLOADER = "FeaturedService";

    public FeaturedItemsDownloader() {
        this(FEATURED_DOWNLOADER);
    }

    public FeaturedItemsDownloader(String name) {
        super(name);
    }

    /**
     * Only queues the work; the network call happens later in onHandleIntent, off the caller's
     * thread.
     */
    public static void download(Context context) {
        Intent intent = new Intent(context,FeaturedItemsDownloader.class);
        context.startService(intent);
    }

    /**
     * execute() blocks, which is allowed because IntentService runs this method on a worker
     * thread. Transport failures are logged and dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        BaseResourceSyncClientFactory.BaseSyncResourceClient client = BaseResourceSyncClientFactory.getInstance();
        Call<Template[]> templateCall = client.getFeaturedTemplates();
        try {
            Response<Template[]> templateResponse = templateCall.execute();
            int code = templateResponse.code();
            // Any other status code, or an empty body, ends the call silently with no local
            // change, and the last sync time is not updated.
            if(HttpURLConnection.HTTP_OK == code) {
                Template[] features = templateResponse.body();
                if(features != null && features.length>0) {
                    handleTemplates(features);
                }
            }

        } catch (IOException e) {
            Log.e(FEATURED_DOWNLOADER,"Unable to download featured templates.",e);
        }


    }

    /**
     * Upserts the templates one by one. The set of ids is sized to the array length because at
     * most one id is kept per template.
     */
    public void handleTemplates(Template[] templates) {
        TemplateCursorUtil tu = TemplateCursorUtil.getInstance();
        ContentResolver cr = getContentResolver();
        HashSet<String> templateIds = new HashSet<>(templates.length);
        for(Template template : templates) {
            String templateId = template.getTemplateId();
            // Templates without a server id cannot be matched to a stored row, so they are neither
            // saved nor listed as featured.
            if (TextUtils.isEmpty(templateId)) {
                continue;
            }

            templateIds.add(templateId);

            String selectionString = BaseCursorUtil.getWhereEqualToString("template_serverId",templateId);
            Template[] dbTemplates = tu.getItems(cr,selectionString);
            // Chooses update or insert by whether a row with this server id already exists, so
            // repeated syncs do not duplicate rows.
            if(dbTemplates.length>0) {
               tu.updateItem(cr, template,selectionString);
            } else {
                tu.insertItem(cr,template);

            }
        }

        Context context = SelmetorApplication.getContext();
        // The stored set replaces any earlier one, and it is empty if every template lacked an id.
        // commit() writes synchronously, which is acceptable on this worker thread.
        SharedPreferences  preferences = context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("lastFeaturedSync",new Date().getTime());
        edit.putStringSet("com.selmetor.featured",templateIds);
        edit.commit();
    }
}
