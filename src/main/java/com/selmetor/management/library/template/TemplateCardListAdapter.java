/*
 * Binds template rows to cards and enables each card's USE action only once the template's JSON
 * file and the media files it lists are on disk. setupTemplateForUse checks for
 * templates/<templateId>/json/<fileId>; if it is missing it hides the action and starts
 * FileObjectDownloader with a Messenger wrapping a HandlerExtension. When the service replies, the
 * handler parses the JSON into template components, starts one more download per missing media
 * file inside the app directory, each with its own handler, and rechecks readiness. The cached
 * current user id, refreshed on construction and on each addAll, decides whether the discard
 * action shows.
 */
package com.selmetor.management.library.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.project.CardActionObserver;
import com.selmetor.management.library.project.CardListAdapter;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class TemplateCardListAdapter extends CardListAdapter<Template> {

    /**
     * Compared with each template's creator in bindData; refreshed by setCurrentUser.
     */
    private String currentUserId = "";

    public TemplateCardListAdapter(Activity activity, CardActionObserver<Template> observer) {
        super(activity, observer);
        setCurrentUser();
    }

    @Override
    public void addAll(Template[] projects) {
        super.addAll(projects);
        setCurrentUser();
    }

    public final void setCurrentUser() {
        this.currentUserId = ApplicationSettings.getCurrentUserId(context);
    }

    /**
     * The path is taken relative to the app directory.
     */
    public static boolean doesFileExist(String path) {
        File file = new File(SelmetorApplication.getDir(), path);
        return file.exists();
    }

    /**
     * Canonical paths resolve "..", so true only when some ancestor of the target is the app
     * directory itself; "templates/t/x.jpg" gives true, "../x.jpg" or the directory itself gives
     * false, as does null or an I/O error.
     */
    private static boolean isInsideAppDir(String path) {
        if (path == null) return false;
        try {
            File base = SelmetorApplication.getDir().getCanonicalFile();
            File target = new File(base, path).getCanonicalFile();
            for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * A missing JSON file gives false and a name not ending in .json gives true without parsing;
     * otherwise each listed file inside the app directory must exist, while files outside it or
     * components without a file are ignored. JSON that fails to parse yields no components, so the
     * result is true.
     */
    private static boolean areTemplateFilesReady(String jsonPath) {
        if (!doesFileExist(jsonPath)) return false;
        if (!new File(jsonPath).getName().endsWith(".json")) return true;
        for (TemplateComponent tc : getTemplateComponents(jsonPath)) {
            FileObject fo = tc.getFileObject();
            if (fo != null && isInsideAppDir(fo.getRelativeFilePath())
                    && !doesFileExist(fo.getRelativeFilePath())) return false;
        }
        return true;
    }

    @Override
    public long getItemId(int index) {
        Template p = (Template) getItem(index);
        // Uses the local row id as the stable item id.
        return p.getId();
    }

    @Override
    public void bindData(final Template item, final ViewHolder<Template> holder) {
        holder.cardActions.setVisibility(View.VISIBLE);

        holder.filename = item.getCoverImageFilePath();
        holder.title.setText(item.getName());
        holder.subheader.setText(item.getDescription());
        holder.date.setText(TimeInterval.getTimeInterval(context, R.string.updatedOn, item.getLastUpdate()));
        holder.owner.setText(item.getCreatedBy());
        holder.deleteListener.setItem(item);
        holder.undoDeleteListener.setItem(item);

        holder.positiveListener.setItem(item);

        // if we are not the creator of the template, hide the discard action
        holder.discardAction.setVisibility(currentUserId.equals(item.getCreatedBy()) ? View.VISIBLE : View.GONE);

        holder.syncState = item.getSyncStatus();

        // card action decisions
        boolean isProjectBeingDeleted = false;

        // if the template has been set as just deleted, marked for deletion or deleted,
        // show the undo option
        if (holder.syncState.equals("just_delete") ||
                holder.syncState.equals("marked_for_deletion") ||
                holder.syncState.equals("delete"))
            isProjectBeingDeleted = true;

        // finally, set the undo ui
        holder.undoView.setVisibility(isProjectBeingDeleted ? View.VISIBLE : View.GONE);


        ((Button) holder.positiveAction).setText("USE");

        // setup the ui and make sure that if we don't have the template file yet, we get it
        setupTemplateForUse(item, holder.positiveAction);

    }

    /**
     * The button is made visible and enabled right away if the JSON file exists; otherwise
     * readiness is decided later by the handler once the download service replies.
     */
    protected void setupTemplateForUse(Template p, View positiveAction) {

        String fileId = p.getCreateFileId();
        String templateId = p.getTemplateId();

        // Note: this is only for the json file
        final String path = MessageFormat.format("templates/{0}/{1}/{2}", templateId, "json",
                fileId);

        boolean downloaded = doesFileExist(path);

        if (!downloaded) {

            // the job has not been done, hide the action until we get the file
            positiveAction.setVisibility(View.INVISIBLE);
            positiveAction.setEnabled(false);

            // create the intent
            final Intent intent = new Intent(SelmetorApplication.getContext(), FileObjectDownloader.class);
            Bundle extras = new Bundle();
            extras.putString("fileId", fileId);
            extras.putString("filePath", path);

            // attach a reference to this button to be enabled to be able to service the json request
            HandlerExtension handler = new HandlerExtension(positiveAction, path);
            Messenger messenger = new Messenger(handler);

            // set the extras and launch the service
            intent.putExtra("Messenger", messenger);
            intent.putExtras(extras);
            positiveAction.getContext().startService(intent);

        }
        // we have the file, enable the action
        else {
            positiveAction.setEnabled(true);
            positiveAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The path is relative to the app directory; a missing or unparsable file is logged and gives
     * an empty array, never null.
     */
    public static TemplateComponent[] getTemplateComponents(String filepath) {

        // get the json file
        ObjectMapper om = new ObjectMapper();
        TemplateComponent[] templates = new TemplateComponent[0];
        File file = new File(SelmetorApplication.getDir(), filepath);

        try {
            templates = om.readValue(file, TemplateComponent[].class);
        } catch (Exception e) {
            Log.w(TemplateCardListAdapter.class.getSimpleName(), "Problem parsing json file to type template components", e);
        }
        return templates;
    }

    @Override
    public boolean shouldWeDownload(ViewHolder<Template> holder, String filename) {
        // Cards for templates marked for deletion never start a download; other cards follow the
        // base class rule.
        if ("marked_for_deletion".equals(holder.syncState))
            return false;

        return super.shouldWeDownload(holder, filename);
    }


    /**
     * Each instance handles one reply from the download service and then drops its references, so
     * later messages do nothing.
     */
    public static final class HandlerExtension extends Handler {

        private View view;
        private String filePath;
        /**
         * filePath is the file this handler waited for; templatePath stays the JSON path, even in
         * handlers made for media files, so every readiness check covers the whole template.
         */
        private String templatePath;

        private HandlerExtension(View v, String filePath) {
            this.view = v;
            this.filePath = filePath;
            this.templatePath = filePath;
        }

        @Override
        public void handleMessage(Message msg) {

            if (view != null) {
                boolean fileExists = doesFileExist(filePath);
                if (fileExists) {
                    File json = new File(filePath);
                    // A handler made for a media file skips this parsing unless that file's name
                    // ends in .json, so media downloads start only from the JSON reply.
                    if (json.getName().endsWith(".json")) {
                        TemplateComponent[] items = getTemplateComponents(filePath);
                        for (TemplateComponent tc : items) {

                            FileObject fo = tc.getFileObject();
                            if (fo != null && isInsideAppDir(fo.getRelativeFilePath())) {
                                String fileId = fo.getFileId();
                                String path = fo.getRelativeFilePath();
                                boolean downloaded = doesFileExist(path);

                                // only attempt to get the file if we do not have it yet.
                                if (downloaded == false) {

                                    // time to download a pic!
                                    Intent intent = new Intent(SelmetorApplication.getContext(), FileObjectDownloader.class);
                                    HandlerExtension handler = new HandlerExtension(view, path);
                                    // The new handler takes over the JSON path so its own reply
                                    // rechecks the full template.
                                    handler.templatePath = templatePath;
                                    Messenger messenger = new Messenger(handler);
                                    Bundle extras = new Bundle();
                                    extras.putString("fileId", fileId);
                                    extras.putString("filePath", path);
                                    intent.putExtra("Messenger", messenger);
                                    intent.putExtras(extras);
                                    SelmetorApplication.getContext().startService(intent);
                                }
                            }
                        }
                    }
                }

                // The button is enabled only when the json and all files it lists exist.
                boolean ready = areTemplateFilesReady(templatePath);
                // Every reply re-evaluates readiness, so the button turns on in the first reply
                // that sees the JSON and all its listed files present.
                view.setEnabled(ready);
                view.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
            }

            // clear the filepath and view
            this.view = null;
            this.filePath = null;
            this.templatePath = null;

            // we completed. there is no need to process messages. just GC-ify
        }
    }
}
