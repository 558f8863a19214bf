/*
 * Supplies participant rows, each with a name and a photo, to a list view. Rows reuse inflated
 * views through a ViewHolder kept in the view's tag. The name falls back to the person ID when
 * there is no profile. The photo is loaded from storage, downloaded with the base class's helper,
 * or replaced by a default image. addAll replaces the whole backing list with the given array.
 */
package com.selmetor.management.library.participant;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParticipantListAdapter extends ImageBaseAdapter
{

    List<Participant> items;

    public ParticipantListAdapter(Activity context)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override public int getCount()
    {
        // The list stays null until the first addAll, so the count is then 0 and getItem and
        // getItemId are not called.
        return items == null ? 0 : items.size();
    }

    @Override public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override public long getItemId(int position)
    {
        return items.get(position).getId();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        final Participant item = (Participant) getItem(position);
        ViewHolder holder;

        // A new row is inflated only when there is no view to recycle; recycled rows get their
        // holder back from the tag instead of repeating the lookups.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.participant_profile_row, parent, false);
            holder.picture = (ImageView) convertView.findViewById(R.id.participant_profile_image);
            holder.name = (TextView) convertView.findViewById(R.id.participant_profile_name);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();

        }

        String name = getName(item);

        holder.name.setText(name);

        String imageFilePath = getImageFilePath(item);

        // There are three outcomes: a stored image is shown directly, a path that should be
        // downloaded starts a download into this ImageView, and anything else, including the empty
        // path used when there is no profile, gets the default person image.
        if (PhotoUtil.doesImageExistInStorage(imageFilePath))
        {
            updateImage(holder.picture, imageFilePath);
        } else {
            if (PhotoUtil.shouldWeDownload(imageFilePath))
            {
                holder.picture.setVisibility(View.VISIBLE);
                startImageDownload(imageFilePath, holder.picture);
            }
            else
            {
                holder.picture.setImageResource(R.drawable.large_person);
            }

        }
        return convertView;
    }

    public String getName(Participant participant)
    {
        Profile profile = participant.getProfile();
        return profile == null ? participant.getPersonId() : profile.getName();
    }

    public String getImageFilePath(Participant participant)
    {
        Profile profile = participant.getProfile();
        // Returns an empty string instead of null when there is no profile or no photo path, so
        // the photo checks always receive a string.
        return profile == null ? "" : profile.getPhotoPath() == null ? "" : profile.getPhotoPath();
    }

    /**
     * The first call creates the list sized to the array; later calls clear it and refill it in
     * the array's order.
     */
    public void addAll(Participant[] data) {
        if (items == null) {
            items = new ArrayList<Participant>(data.length);
            items.addAll(Arrays.asList(data));
        } else {
            items.clear();
            items.addAll(Arrays.asList(data));
        }
    }

    static class ViewHolder
    {
        ImageView picture;
        TextView name;
    }
}
