/*
 * Shows invited profiles as rows with a name, an avatar and a remove button. setArray replaces the
 * profile list, and getView reads it. A row's RemoveActionListener shrinks the list and reports
 * the removal to the DataCollectionObserver given at construction. Avatars come from local storage
 * when present; otherwise a placeholder is shown and, when PhotoUtil allows, the inherited
 * download is started.
 */
package com.selmetor.management.library.participant;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.DataCollectionObserver;

import java.util.ArrayList;

public class InvitedProfileArrayAdapter extends ImageBaseAdapter {
	private ArrayList<Profile> array = new ArrayList<Profile>(0);
	private DataCollectionObserver<Profile> observer;
	
	public InvitedProfileArrayAdapter(Context context, DataCollectionObserver<Profile> observableActivity,
			int resource) {
		this.observer = observableActivity;
		// The context must be an Activity, because the base class stores it as one in order to
		// start the download service.
		this.context = (Activity) context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.invitation_profile, parent, false);
			holder = new ViewHolder();
			holder.textName = (TextView) convertView.findViewById(R.id.profile_invite_textname);
			holder.avatar = (ImageView) convertView.findViewById(R.id.profile_invite_avatar);
			holder.remove  = (ImageView) convertView.findViewById(R.id.profile_invite_remove);
			// One listener is made per recycled view, and only its profile is swapped on each
			// bind, so a click removes the profile the row shows at that moment.
			holder.removeListener = new RemoveActionListener();
			holder.remove.setOnClickListener(holder.removeListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// update the view
		Profile profile = array.get(position);
		String name = profile.getName();
		if (TextUtils.isEmpty(name)) {
			// Falls back to the person id, which InviteProfileLoader fills with the email when no
			// stored profile has one.
			name = profile.getPersonId();
		}
		holder.textName.setText(name);
		holder.removeListener.profile = profile;
		
		String filepath = getImageFilePath(profile);
        // A file already on disk is shown at once. A downloadable path shows the placeholder until
        // the download reply replaces it. Any other path keeps the placeholder.
        if (PhotoUtil.doesImageExistInStorage(filepath)) {
               updateImage(holder.avatar, filepath);
        } else if (PhotoUtil.shouldWeDownload(filepath)) {
               holder.avatar.setImageResource(R.drawable.large_person);
               ImageView picture = holder.avatar;
               startImageDownload(filepath, picture);
        } else {
               holder.avatar.setImageResource(R.drawable.large_person);
        }
        
        return convertView;
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are not supported, and every call throws.
		throw new UnsupportedOperationException();
	}
	
	public Context getContext() {
		return context;
	}

	public ArrayList<Profile> getArray() {
		return array;
	}

	public void setArray(ArrayList<Profile> array) {
		this.array = array;
	}

	public String getImageFilePath(Profile profile) {
		// Returns an empty string for a null profile or a null photo path, so callers never get
		// null.
		String fileName = "";
		if (profile == null) {
			return fileName;
		}
		fileName = profile.getPhotoPath();
		if (fileName == null) {
			fileName = "";
		}
		return fileName;
	}

	static class ViewHolder {
		TextView textName;
		ImageView avatar;
		ImageView remove;
		RemoveActionListener removeListener;
	}
	
	public class RemoveActionListener implements View.OnClickListener {
		Profile profile;
		
		@Override
		public void onClick(View view) {
			// Removes the first entry equal to the profile, then notifies the observer.
			array.remove(profile);
			observer.removedItem(profile);
		}
		
	}

}
