/*
 * Renders participant list rows and turns taps on them into actions: opening a participant screen,
 * flagging the participant for deletion, or undoing that flag, each written back through
 * ParticipantCursorUtil with a changed sync status. A ViewHolder kept in each row view's tag holds
 * the row's widgets and three click listeners created once per view, and every bind points those
 * listeners at the current Participant. Profile photos are drawn from storage after a delay or
 * requested from a download service. The image view's tag holds whichever callback is current, so
 * stale callbacks from recycled rows do nothing.
 */
package com.selmetor.management.library.participant;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.profile.ProfileDownloader;

import java.io.File;
import java.util.Date;

public class ParticipantArrayAdapter extends ArrayAdapter<Participant> {
	
	/**
	 * Extra key under which the reply Messenger is handed to the download service.
	 */
	private final static String MESSENGER = "Messenger";

	private Context context;
	private LayoutInflater inflater;
	private Participant participant;
	/**
	 * Read in getView to show or hide each row's delete button.
	 */
	private boolean editable;
	
	/**
	 * Built once per inflated row and kept in its tag. The listener objects are reused across
	 * recycling, so their item fields must be reassigned on every bind.
	 */
	static class ViewHolder {
		TextView header;
		TextView subHeader;
		ImageView profileIcon;
		LinearLayout undoLayout;
		FrameLayout contentLayout;
		ImageButton deleteIcon;
		Button undoButton;
		DeleteActionListener listener;
		UndoDeleteActionListener undoListener;
		ParticipantSelectedListener selectedListener;
	}
	
	public class ParticipantSelectedListener implements View.OnClickListener {
		Participant item;

		@Override
		public void onClick(View v) {
			// Opens the participant screen for the item bound at click time, passing its
			// participant id, and its project id under the extra name "projectName".
			Intent intent = new Intent(context, ParticipantActivity.class);
			
			intent.putExtra("participantId", item.getParticipantId());
			intent.putExtra("projectName", item.getProjectId());
			context.startActivity(intent);
			
			// The cast requires the adapter's context to be a FragmentActivity.
			SelmetorApplication.sendEvent((FragmentActivity)context, "Participant", "ParticipantItemClicked", "Clicked Participant");
		}
		
	}
	
	public class DeleteActionListener implements View.OnClickListener {

		Participant item;
		@Override
		public void onClick(View v) {
			String syncStatus = item.getSyncStatus();
			// A participant never synced (status "new") becomes "just_delete", and any other
			// status, e.g. "update", becomes "marked_for_deletion". Either value makes getView
			// show the undo layout once the row is bound again.
			boolean isNew = "new".equals(syncStatus);
			item.setSyncStatus(isNew ? "just_delete" : "marked_for_deletion");
			// Written synchronously, matching on the escaped server id rather than the local _id.
			ParticipantCursorUtil.getInstance().updateItem(context.getContentResolver(), item,
					ParticipantContentProvider.KEY_SERVERID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.getParticipantId())));
			SelmetorApplication.sendEvent((FragmentActivity)context, "Participant", "ParticipantDelete", "Deleted Participant");
		}
	}
	
	class UndoDeleteActionListener implements View.OnClickListener {

		Participant item;
		@Override
		public void onClick(View v) {
			// A row that was never synced goes back to "new", so the next sync creates it.
			item.setSyncStatus("just_delete".equals(item.getSyncStatus()) ? "new" : "update");
			// Unlike delete, this write runs in the background, and "marked_for_deletion" becomes
			// "update".
			ParticipantCursorUtil.getInstance().updateItemInBackground(context.getContentResolver(), item, ParticipantContentProvider.KEY_SERVERID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.getParticipantId())));
			SelmetorApplication.sendEvent((FragmentActivity)context, "Participant", "ParticipantUndoDelete", "UndoDeleted Participant");
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only freshly inflated rows get their views looked up and listeners created; a recycled
		// row reuses the holder from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.participant_row, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.header = (TextView)convertView.findViewById(R.id.participant_row_header);
			viewHolder.subHeader  = (TextView)convertView.findViewById(R.id.participant_row_subheader);			
			viewHolder.profileIcon = (ImageView)convertView.findViewById(R.id.participant_row_image_view);
			viewHolder.undoLayout = (LinearLayout)convertView.findViewById(R.id.participant_row_deletion_undo);
			viewHolder.contentLayout = (FrameLayout)convertView.findViewById(R.id.participant_row_content);
			viewHolder.deleteIcon = (ImageButton)convertView.findViewById(R.id.participant_row_delete);
			viewHolder.undoButton = (Button)convertView.findViewById(R.id.participant_row_undo_icon);
			DeleteActionListener listener = new DeleteActionListener();
			viewHolder.deleteIcon.setOnClickListener(listener);
			viewHolder.listener = listener;
			
			UndoDeleteActionListener undoListener = new UndoDeleteActionListener();
			viewHolder.undoButton.setOnClickListener(undoListener);
			viewHolder.undoListener = undoListener;

			ParticipantSelectedListener selectedListener = new ParticipantSelectedListener();
			viewHolder.contentLayout.setOnClickListener(selectedListener);
			viewHolder.selectedListener = selectedListener;
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Participant item = getItem(position);
		// Recycled rows keep their old listeners, so they are re-pointed here; otherwise a tap
		// would act on the participant previously shown in this view.
		viewHolder.listener.item = item;
		viewHolder.undoListener.item = item;
		viewHolder.selectedListener.item = item;
		String syncStatus  = item.getSyncStatus();
		boolean modified = "marked_for_deletion".equals(syncStatus) ||
				"just_delete".equals(syncStatus);
		viewHolder.undoLayout.setVisibility(modified ? View.VISIBLE : View.GONE);
		Profile profile = item.getProfile();
		// A profile counts only if it has a person id; otherwise the header shows the
		// participant's raw person id.
		boolean hasProfile = profile != null && !TextUtils.isEmpty(profile.getPersonId());
		viewHolder.header.setText(hasProfile ? profile.getName() : item.getPersonId());
		viewHolder.subHeader.setText(getStatusText(item));
		// Clearing the tag voids any draw runnable or download handler left from this row's
		// previous binding, since both check the tag before drawing.
		viewHolder.profileIcon.setTag(null);
				
		if (hasProfile) {
			String filePath = profile.getPhotoPath();
			// There are three cases: the photo is on disk and is drawn after a delay, a download
			// is allowed and is started while a placeholder shows, or only the placeholder is
			// shown.
			if (PhotoUtil.doesImageExistInStorage(filePath)) {
				updateImage(viewHolder.profileIcon, filePath);
			} else if (PhotoUtil.shouldWeDownload(filePath)) {
				viewHolder.profileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.large_person));
				//kick off the download and wait for the callback
				Intent intent = new Intent(context, FileObjectDownloader.class);
				
				Bundle bundle = new Bundle();
				// The file id is the last path segment, e.g. "photos/a1.jpg" gives "a1.jpg".
				String fileId = new File(filePath).getName();
				bundle.putString("fileId", fileId);
				bundle.putString("filePath", filePath);
				
				// The handler is tagged on this row's image view, so a reply that arrives after
				// the row is recycled is ignored.
				HandlerExtension handler = new HandlerExtension(viewHolder.profileIcon, filePath);
				viewHolder.profileIcon.setTag(handler);
				intent.putExtra(MESSENGER, new Messenger(handler));
				intent.putExtras(bundle);
				context.startService(intent);
			} else {
				viewHolder.profileIcon.setImageResource(R.drawable.large_person);	
			}
		} else {
			viewHolder.profileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.large_person));
			// Without a usable profile, a profile download is requested on every bind of this row.
			Intent intent = new Intent(context, ProfileDownloader.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("personId", item.getPersonId());
			intent.putExtras(bundle);
			context.startService(intent);
		}
		
		viewHolder.deleteIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Chooses the "joined on" or "invited on" string by status and lets TimeInterval format it
	 * with the join date. Any status other than "joined" counts as invited.
	 */
	private String getStatusText(Participant item) {
		String status = item.getStatus();
		Date date = item.getDateJoined();
		
		boolean isJoined = "joined".equals(status);
		int id = isJoined ? R.string.joinedOn : R.string.invitedOn;
		return TimeInterval.getTimeInterval(context, id, date);
	}

	public ParticipantArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public Participant getParticipant() {
		return participant;
	}
	
	public void setParticipant(Participant participant) {
		this.participant = participant;
	}
	
	/**
	 * Tags the image view with a runnable posted one second later. The runnable draws only if it
	 * is still the tag, so a later bind or a newer call supersedes it. The file name is resolved
	 * against SelmetorApplication.getDir().
	 */
	public static void updateImage(final ImageView imageView, final String filename) {
		imageView.setVisibility(View.VISIBLE);
		Runnable draw = new Runnable() {
				
				public void run() {
					if (imageView.getTag() != this) {
						return;
					}
					File file = new File(SelmetorApplication.getDir(), filename);
					
					imageView.setBackground(null);
					PhotoUtil.scaleBitmap(file, imageView, false, true);
				}
				
			};
		imageView.setTag(draw);
		imageView.postDelayed(draw, 1 * 1000);
	}

	
	/**
	 * Receives replies from the download service. Any message redraws the image, but only if this
	 * handler is still the view's tag and the file now exists. Being static, it refers only to the
	 * view and path it was given.
	 */
	private final static class HandlerExtension extends Handler {

		private final ImageView imageView;
		private final String filePath;
		private HandlerExtension(ImageView imageView, String filePath) {
			this.imageView = imageView;
			this.filePath = filePath;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (imageView.getTag() == this && PhotoUtil.doesImageExistInStorage(filePath)) {
				updateImage(imageView, filePath);
			}
		}
	}

	/**
	 * Sets the flag; rows pick it up when they are next bound.
	 */
	public void isEditable(boolean editable) {
		this.editable = editable;
	}	
}
