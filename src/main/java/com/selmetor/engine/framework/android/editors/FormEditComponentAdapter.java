/*
 * Supplies the views for a step's form components to a draggable grid. getView picks a view-holder
 * class from the component's type name, creates it by reflection and keeps it in the view's tag,
 * so recycled views reuse their holder and the bitmap hooks can reach it. Moves are not applied
 * here but passed to the observer, which reorders the model. The image helpers start a download
 * service that replies through a Messenger, after which the image is shown if the file now exists.
 */
package com.selmetor.engine.framework.android.editors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.model.FormComponent;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ComponentSectionObserver;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.views.DragableAdapter;
import com.selmetor.views.GridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FormEditComponentAdapter extends DragableAdapter<FormComponent> implements GridAdapter<String> {

    public static final String DATA_TYPE = "form_component";
    private LayoutInflater inflater;
    private ComponentSectionObserver<FormComponent> observer;
    private ArrayList<FormComponent> data = new ArrayList<>();
    /**
     * Maps a component's type name to its holder class. Each class needs an accessible no-argument
     * constructor for newInstance, and types not listed get the plain holder.
     */
    private static HashMap<String, Class<?>> holderMap = new HashMap<>();
    private String projectId;
    private String workId;

    static {
        holderMap.put("CheckboxFormComponent", CheckboxFormEditComponentHolder.class);
        holderMap.put("LabelFormComponent", LabelFormEditComponentHolder.class);
        holderMap.put("TextInputFormComponent", TextInputFormEditComponentHolder.class);
        holderMap.put("ImageFormComponent", ImageFormEditComponentHolder.class);
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getWorkId() {
        return workId;
    }

    /**
     * resource is not used; the context only serves to create the inflater, from which the
     * download service later takes its context.
     */
    public FormEditComponentAdapter(Context context, int resource, ComponentSectionObserver<FormComponent> observer) {
        this.inflater = LayoutInflater.from(context);
        this.observer = observer;
    }

    @Override
    public int getCount() {
        return this.data == null ? 0 : this.data.size();
    }

    @Override
    public FormComponent getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are told apart by getGridItemId instead.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FormComponent formComponent = getItem(position);
        FormEditComponentViewHolder viewHolder;
        // For new views the holder is created, inflates its view, is set up once and is stored as
        // the tag. Recycled views take their holder from the tag, and either way assignValues
        // binds the current position.
        if (convertView == null) {
            try {
                Class<?> holderClazz = holderMap.get(formComponent.getType());
                // unsupported types fall back to the plain holder
                if ((null == holderClazz)) {
                    viewHolder = new FormEditComponentViewHolder();
                }
                else {
                    // A missing or failing holder class ends in the base holder, whose view is an
                    // empty Space.
                    viewHolder = (FormEditComponentViewHolder) holderClazz.newInstance();
                }
            } catch (Exception ex) {
                viewHolder = new FormEditComponentViewHolder();
            }
            convertView = viewHolder.inflate(this.inflater, parent);
            viewHolder.setupViewHolder(position, convertView, this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FormEditComponentViewHolder) convertView.getTag();
        }
        viewHolder.assignValues(position, this, parent);
        return convertView;
    }

    @Override
    public int getRowSpanForView(View view) {
        return 1;
    }

    @Override
    public String getGridItemId(int position) {
        // The component's string id is the grid key, the same id FeedStepEdit passes to
        // viewMap.removeItem.
        return data.get(position).getId();
    }

    public ArrayList<FormComponent> getData() {
        return data;
    }

    public void setData(ArrayList<FormComponent> data) {
        // Stores the given list itself, so later changes to that list are seen by getCount and
        // getItem without another call.
        this.data = data;
    }

    @Override
    public void performMoveItem(int originalPosition, int moveTo) {
        this.observer.movedItem(originalPosition, moveTo);
    }

    @Override
    public String getDataType() {
        return DATA_TYPE;
    }

    @Override
    public int getControlViewId() {
        return R.id.form_entry_section_type_info_ref;
    }

    @Override
    public ComponentSectionObserver<FormComponent> getComponentSectionObserver() {
        return this.observer;
    }

    /**
     * The file is resolved against the application directory and scaled into the view when the
     * posted runnable runs on the view's message queue.
     */
    public static void updateImage(final ImageView imageView, final String filename) {
        imageView.setVisibility(View.VISIBLE);
        imageView.post(new Runnable() {
            @Override
            public void run() {
                File imageFile = new File(SelmetorApplication.getDir(), filename);
                PhotoUtil.scaleBitmap(imageFile, imageView, false, true);
            }
        });
    }

    public void requestDownload(ImageView imageview, String filepath) {
        Context ctx = this.inflater.getContext();
        // The image stays hidden until the download reply shows it. The service gets only the last
        // path segment as fileId, e.g. "a/b/pic.jpg" becomes "pic.jpg", plus a Messenger to reply
        // to.
        imageview.setVisibility(View.GONE);

        Intent intent = new Intent(ctx, FileObjectDownloader.class);
        Bundle bundle = new Bundle();
        String filename = new File(filepath).getName();
        bundle.putString("fileId", filename);
        HandlerExtension handler = new HandlerExtension(imageview, filepath);
        Messenger myMessenger = new Messenger(handler);
        intent.putExtra("Messenger", myMessenger);
        intent.putExtras(bundle);
        ctx.startService(intent);
    }

    @Override
    public void loadLargeBitmaps(View convertView) {
        // These hooks expect a view created by getView, whose tag holds its holder.
        FormEditComponentViewHolder viewHolder = (FormEditComponentViewHolder) convertView.getTag();
        viewHolder.loadLargeBitmaps();
    }

    @Override
    public void clearLargeBitmaps(View convertView) {
        FormEditComponentViewHolder viewHolder = (FormEditComponentViewHolder) convertView.getTag();
        viewHolder.clearLargeBitmaps();
    }

    @Override
    public void restoreLargeBitmaps(View convertView) {
        FormEditComponentViewHolder viewHolder = (FormEditComponentViewHolder) convertView.getTag();
        viewHolder.restoreLargeBitmaps();
    }

    /**
     * Handles the download reply on the thread that created it. The image is shown only if the
     * file exists, and both references are dropped afterwards so the handler does not keep the
     * view alive.
     */
    final static class HandlerExtension extends Handler {
        private ImageView imageView;
        private String filePath;

        private HandlerExtension(ImageView imageView, String filePath) {
            this.imageView = imageView;
            this.filePath = filePath;
        }

        @Override
        public void handleMessage(Message message) {
            if (PhotoUtil.doesImageExistInStorage(filePath)) {
                updateImage(imageView, filePath);
            }
            this.imageView = null;
            this.filePath = null;
        }
    }


    /**
     * Each click shows controlView and hides it again after 3000 ms; nothing happens until
     * controlView is assigned.
     */
    final class OnImageTouchListener implements View.OnClickListener {

        public View controlView;

        @Override
        public void onClick(View v) {
            if (null == controlView) {
                return;
            }
            controlView.setVisibility(View.VISIBLE);
            controlView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlView.setVisibility(View.GONE);
                }
            }, 3000);
        }

    }


}
