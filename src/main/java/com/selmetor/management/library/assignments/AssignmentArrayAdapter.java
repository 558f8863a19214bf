/*
 * Binds assignments to rows that show the assignee's name or person id, a status line with its
 * time, a photo and delete or undo controls. getView reuses a ViewHolder kept in each row's tag;
 * the delete and undo listeners made for a new row are kept there too, and only their item is
 * swapped on each bind. A missing profile starts ProfileDownloader. A missing photo starts
 * FileObjectDownloader with a Messenger whose handler sets the photo only if the row still shows
 * that path. Delete and undo rewrite the row's sync status through AssignmentCursorUtil, matched
 * by server id, and the GridAdapter hooks drop or reload photos.
 */
package com.selmetor.management.library.assignments;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.profile.ProfileDownloader;
import com.selmetor.views.GridAdapter;

import java.io.File;
import java.util.Date;

public class AssignmentArrayAdapter extends ArrayAdapter<Assignment>
implements GridAdapter<String> {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Extra key under which the reply Messenger is passed to FileObjectDownloader.
	 */
	private static final String MESSENGER = "Messenger";

	public AssignmentArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Assignment item = getItem(position);

		View v = convertView;
		ViewHolder holder = null;
		// A recycled view already has its holder and listeners, so inflation and listener setup
		// happen only for a new row.
		if (convertView == null) {
			v = inflater.inflate(
					R.layout.assignment_row, parent, false);
			holder = new ViewHolder();

			holder.text = (TextView) v
					.findViewById(R.id.assignment_row_header);
			holder.footer = (TextView) v
					.findViewById(R.id.assignment_row_date);
			holder.imageIcon = (ImageView) v.findViewById(R.id.assignment_row_badge);

			holder.deleteIcon = (ImageButton) v
					.findViewById(R.id.assignment_delete_icon);
			holder.undoLayout = (GridLayout) v
					.findViewById(R.id.assignment_row_deletion_undo);
			holder.undoButton = (Button) v
					.findViewById(R.id.assignment_row_undo_icon);

			final DeleteActionListener listener = new DeleteActionListener();
			holder.deleteIcon.setOnClickListener(listener);
			holder.listener = listener;
			
			final UndoDeleteActionListener listener2 = new UndoDeleteActionListener();
			holder.undoButton.setOnClickListener(listener2);
			holder.undoListener = listener2;
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final String syncStatus = item.getSyncStatus();
		boolean tobeDeleted = false;
		// Both deletion marks, just_delete and marked_for_deletion, show the undo strip over the
		// row.
		if( "marked_for_deletion".equals(syncStatus) || "just_delete".equals(syncStatus)){
			tobeDeleted = true;
		}
		holder.undoLayout.setVisibility(tobeDeleted?View.VISIBLE:View.GONE);
		
		final Profile profile = item.getProfile();
		// The profile name is used only when the joined profile has a person id; otherwise the
		// header shows the assignment's raw person id.
		final boolean isProfile = profile!=null &&
				!TextUtils.isEmpty(profile.getPersonId());
		holder.text.setText(isProfile ? profile.getName() : item.getPersonId());
		final String status = item.getStatus();
		final String statusFormatted = getFormattedStatus(status, item.getLastUpdated());
		
		holder.footer.setText(statusFormatted);
		// Listeners outlive a single item because rows are recycled, so each bind points them at
		// the current assignment.
		holder.listener.item = item;
		holder.undoListener.item = item;
		
		if(isProfile) {
			holder.photoPath = profile.getPhotoPath();
			updateImage(holder);
		} else {
			// Clearing the path makes any pending download handler for the row's previous item
			// skip its update, since that handler compares against this path.
			holder.photoPath = "";
			holder.imageIcon.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.social_person));
			// Started on every bind of a row without a profile, passing only the person id.
			Intent intent = new Intent(
					context, ProfileDownloader.class);
			Bundle b = new Bundle();
			b.putString(
					"personId", item.getPersonId());
			intent.putExtras(b);
			context.startService(intent);
		}
		
		return v;

	}
	
	/**
	 * Shows the person's photo, starting a download when it is not stored locally.
	 * @param holder
	 */
	private void updateImage(ViewHolder holder){
		
		// When the photo is not stored and shouldWeDownload is false, neither branch runs and the
		// icon keeps whatever it showed before.
		if(PhotoUtil.doesImageExistInStorage(holder.photoPath)) {
			updateImage(holder.imageIcon, holder.photoPath);
		} else if(PhotoUtil.shouldWeDownload(holder.photoPath)) {
			holder.imageIcon.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.large_person));
			Intent intent = new Intent(
					context, FileObjectDownloader.class);
			Bundle b = new Bundle();
			// The file id is the path's last segment, so photos/ab12.jpg gives ab12.jpg.
			String fileId = new File(holder.photoPath).getName();
			b.putString(
					"fileId", fileId);
			b.putString(
					"filePath", holder.photoPath);
			// The handler keeps this row's holder and only sets the photo if the row still shows
			// the same path when the download ends.
			intent.putExtra(MESSENGER, new Messenger(new HandlerExtension(holder, holder.photoPath)));
			intent.putExtras(b);
			context.startService(intent);
		}
		
	}

	/**
	 * Only the done, reviewed and new statuses get a prefixed time interval from lastUpdated; any
	 * other status, null included, gives an empty footer.
	 */
	private String getFormattedStatus(final String status, final Date lastUpdated ) {
		if("done".equals(status)){
			return TimeInterval.getTimeInterval(context,
					R.string.completedOn, lastUpdated);
		}else if("reviewed".equals(status)){
			return TimeInterval.getTimeInterval(context,
					R.string.viewedOn, lastUpdated);
		}else if("new".equals(status)){
			return TimeInterval.getTimeInterval(context,
					R.string.assignedOn, lastUpdated);
		}
		return "";
	}

	/**
	 * An assignment whose sync status is new becomes just_delete and any other becomes
	 * marked_for_deletion. The row is then rewritten where its server id equals the escaped id,
	 * and a null id is escaped as the text null.
	 */
	class DeleteActionListener implements View.OnClickListener {
		Assignment item;
		
		public void onClick(View v) {
			// Mark the corresponding record for deletion
			String syncStatus = item.getSyncStatus();
			boolean justDelete = "new"
					.equals(syncStatus);
			item.setSyncStatus(
					justDelete ?
							"just_delete" :
						"marked_for_deletion" );
			AssignmentCursorUtil.getInstance().updateItem(
					context.getContentResolver(), item,
					AssignmentContentProvider.KEY_SERVERID+"="
							+DatabaseUtils.sqlEscapeString(String.valueOf(item.getAssignmentId())));
		}
	}
	
	/**
	 * Undo restores new only from just_delete; every other status, such as marked_for_deletion,
	 * becomes update, so the row's earlier sync status is not kept.
	 */
	class UndoDeleteActionListener implements View.OnClickListener {
		Assignment item;
		
		public void onClick(View v) {
			// Clear the deletion mark of the corresponding record
			item.setSyncStatus("just_delete".equals(item.getSyncStatus()) ? "new" : "update");
			AssignmentCursorUtil.getInstance().updateItem(
					context.getContentResolver(), item,
					AssignmentContentProvider.KEY_SERVERID+"="
							+DatabaseUtils.sqlEscapeString(String.valueOf(item.getAssignmentId())));
		}
	}
	
	/**
	 * photoPath is the path the row currently shows, and the download handler checks it before
	 * touching the image.
	 */
	static class ViewHolder {
		TextView text;
		ImageView imageIcon;
		TextView footer;

		ImageButton deleteIcon;
		GridLayout undoLayout;
		Button undoButton;
		DeleteActionListener listener;
		UndoDeleteActionListener undoListener;
		
		String photoPath="";
	}

	@Override
	public int getRowSpanForView(View v) {
		return 1;
	}

	/**
	 * Grid items are identified by the assignment's server id, not by position.
	 */
	@Override
	public String getGridItemId(int gridPosition) {
		return this.getItem(gridPosition).getAssignmentId();
	}
	
	@Override
	public void clearLargeBitmaps(View gridItemView) {
		// Only the drawable is released; photoPath stays, so restore and load can show the photo
		// again through updateImage.
		final Object tag = gridItemView.getTag();
		if(tag instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) tag;
			holder.imageIcon.setImageDrawable(null);
		}
	}
	
	@Override
	public void restoreLargeBitmaps(View gridItemView) {
		final Object tag = gridItemView.getTag();
		if(tag instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) tag;
			updateImage(holder);
		}
	}
	
	@Override
	public void loadLargeBitmaps(View gridItemView) {
		final Object tag = gridItemView.getTag();
		if(tag instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) tag;
			updateImage(holder);
		}
	}
	
	// Update the image in the view
	public static void updateImage(final ImageView imageView, final String filePath) {
		imageView.setVisibility(View.VISIBLE);
		
		// The scaling is queued on the view's UI thread rather than done inline, and the file is
		// resolved under SelmetorApplication.getDir().
		imageView.post(new Runnable() {
			
			@Override
			public void run() {
				File file = new File(SelmetorApplication.getDir(), filePath);
				PhotoUtil.scaleBitmap(file, imageView, false, true);
			}
		});
	}
	
	/**
	 * Static, so it holds only the row's holder and the path captured when the download started,
	 * not the adapter.
	 */
	private static final class HandlerExtension extends Handler {
		private final ViewHolder holder;
		private final String filePath;
		
		private HandlerExtension(ViewHolder holder, String path) {
			this.holder = holder;
			this.filePath = path;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Once downloaded, load the image from local storage
			if (filePath.equals(holder.photoPath) && PhotoUtil.doesImageExistInStorage(filePath)) {
				updateImage(holder.imageIcon, filePath);
			}
		}
	}
}
