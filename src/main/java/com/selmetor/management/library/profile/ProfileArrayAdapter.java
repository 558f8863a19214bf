/*
 * Turns Profile items into list rows and loads each row's photo either from local storage or
 * through a download service. getView reuses rows through a ViewHolder tag, fills the text fields
 * and then takes one of three image paths. A stored file is drawn through updateImage. A
 * downloadable one shows a placeholder and starts FileObjectDownloader with a Messenger that wraps
 * a HandlerExtension. Anything else keeps the placeholder. While an image is pending, the row is
 * marked with transient state so the list does not recycle it, and the posted runnable or the
 * handler's reply clears that flag.
 */
package com.selmetor.management.library.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.file.FileObjectDownloader;

import java.io.File;

public class ProfileArrayAdapter extends ArrayAdapter<Profile> implements Filterable {

    private Context context;
    private LayoutInflater inflater;


    public ProfileArrayAdapter( Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById; it is stored as the row's
     * tag when the row is first inflated.
     */
    static class ViewHolder {
        TextView textName;
        TextView textLocation;
        TextView textTitle;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.profile_row, parent, false);

            holder = new ViewHolder();
            holder.textName = (TextView) convertView.findViewById(R.id.profile_row_name);
            holder.textLocation = (TextView) convertView.findViewById(R.id.profile_row_location);
            holder.textTitle = (TextView) convertView.findViewById(R.id.profile_row_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.profile_row_image_icon);

            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
            // Clears the image left from the item this recycled row showed before, so an old photo
            // doesn't appear while the new item's image is chosen.
            holder.icon.setImageDrawable(null);
        }

        Profile profile = getItem(position);
        holder.textName.setText(profile.getName());
        holder.textLocation.setText(profile.getLocation());
        holder.textTitle.setText(profile.getPersonId());

        String photoPath = profile.getPhotoPath();
        if(PhotoUtil.doesImageExistInStorage(photoPath)) {
            // Transient state asks the list not to recycle this row while the image load is
            // posted; the runnable below releases it after 100 ms.
            convertView.setHasTransientState(true);
            final View newView = convertView;
            updateImage(holder.icon, photoPath);
            holder.icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    newView.setHasTransientState(false);
                }
            }, 100);
        } else if(PhotoUtil.shouldWeDownload(photoPath)) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.large_person));
            Intent message = new Intent(context, FileObjectDownloader.class);
            Bundle bundle = new Bundle();
            // The service gets only the last path segment as fileId, e.g. "profiles/a1.jpg" gives
            // "a1.jpg", plus the full relative path.
            final String filename = new File(photoPath).getName();
            bundle.putString("fileId", filename);
            bundle.putString("filePath", photoPath);
            // Each call builds its own handler bound to this icon and path, so a reply updates the
            // row that asked for it.
            HandlerExtension handlerExtension = new HandlerExtension(holder.icon, photoPath);
            Messenger msgHandler = new Messenger(handlerExtension);
            //We need a separate messenger since getView can be called multiple times
            //Storing the info with the callback so we do a proper callback
            message.putExtra("Messenger", msgHandler);
            message.putExtras(bundle);
            // The transient flag set after starting the service is cleared only in
            // HandlerExtension.handleMessage, when the service replies.
            context.startService(message);
            // End of Service download stuff
            convertView.setHasTransientState(true);
        }  else {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.large_person));
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // performFiltering ignores the constraint and reports only the adapter's current count;
        // publishResults refreshes the list when that count is above zero and invalidates it when
        // the count is zero or there are no results.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                filterResults.count = getCount();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A chosen result is turned into text as its person id.
                return ((Profile) resultValue).getPersonId();
            }
        };
        return filter;
    }

    /**
     * Makes the icon visible and posts the load onto the view's queue, so scaling runs later on
     * the UI thread. The filename is resolved against SelmetorApplication.getDir(), e.g.
     * "profiles/a1.jpg" under that directory.
     */
    public static void updateImage(final ImageView imageView, final String filename) {
        imageView.setVisibility(View.VISIBLE);
        imageView.post(new Runnable() {
            @Override
            public void run() {
                File image = new File(SelmetorApplication.getDir(), filename);
                PhotoUtil.scaleBitmap(image, imageView, false, true);
            }
        });
    }

    /**
     * Receives the download service's reply for one row. It draws the image if the file now
     * exists, and in every case clears the transient flag on the icon's parent, so the icon's
     * direct parent must be the row view that getView marked.
     */
    private static final class HandlerExtension extends Handler {
        private final ImageView imageView;
        private final String filename;

        private HandlerExtension(ImageView imageView, String filename) {
            this.imageView = imageView;
            this.filename = filename;
        }

        @Override
        public void handleMessage(Message msg) {
            if(PhotoUtil.doesImageExistInStorage(filename)) {
                ProfileArrayAdapter.updateImage(imageView, filename);
            }
            View viewHolder = (View) imageView.getParent();
            viewHolder.setHasTransientState(false);
        }
    }
}
