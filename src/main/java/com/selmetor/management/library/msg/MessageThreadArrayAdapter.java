/*
 * Renders each message in a thread as one list row whose layout holds a right half and a left
 * half: messages sent by the current user fill the right half and all others the left, with the
 * unused half hidden. getView recycles rows through a ViewHolder stored as the view tag, then
 * fillInContent sets name, body, time, attachment, invite controls and avatar. Missing images are
 * fetched by starting FileObjectDownloader with a Messenger whose HandlerExtension redraws the
 * view only if its tag still names that file. Viewing a received unread message marks it read in a
 * background update, and invite state is queried on an AsyncTask whose posted UI changes are
 * dropped once the button's token tag changes. setProfileMap must be called before rows are drawn,
 * because fillInContent dereferences profileMap.
 */
package com.selmetor.management.library.msg;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetor.android.photo.PhotoUtil;
import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.R;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.ImageFullscreen;
import com.selmetor.management.library.content.TimeInterval;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.participant.ParticipantCursorUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

public class MessageThreadArrayAdapter extends ArrayAdapter<Message> {

	private final LayoutInflater inflater;
	private final Context context;
	/**
	 * Read once at construction; decides which half a message uses and whether it counts as
	 * received for the read-marking step.
	 */
	private final String currentUserId;
	/**
	 * Sender id to profile; it stays null until setProfileMap runs, and fillInContent calls get on
	 * it without a null check.
	 */
	private Map<String, Profile> profileMap;

	/**
	 * Extra key under which the reply Messenger is put on the downloader intent.
	 */
	private static final String MESSENGER = "Messenger";

	public MessageThreadArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		inflater = LayoutInflater.from(context);

		currentUserId = ApplicationSettings.getCurrentUserId(context);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message item = getItem(position);
		final String sender = item.getSender();

		final ViewHolder holder;
		// A recycled row already carries the ViewHolder that getNewHolderView stored as its tag,
		// so the view lookups run only once per inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getNewHolderView(parent, holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both halves are switched on every call because a recycled row may still show the other
		// side from the message it displayed before.
		final boolean right = this.currentUserId.equals(sender);
		if (right) {
			holder.senderNameRight.setVisibility(View.VISIBLE);
			holder.senderPicRight.setVisibility(View.VISIBLE);
			holder.gridRight.setVisibility(View.VISIBLE);

			fillInContent(holder, item, sender, holder.contentRight,
					holder.senderNameRight, holder.actionButtonRight,
					holder.actionTextRight, holder.senderPicRight,
					holder.attachImageRight, holder.footerRight,
					holder.dividerRight);

			holder.senderNameLeft.setVisibility(View.GONE);
			holder.senderPicLeft.setVisibility(View.GONE);
			holder.gridLeft.setVisibility(View.GONE);
		} else {
			holder.senderNameLeft.setVisibility(View.VISIBLE);
			holder.senderPicLeft.setVisibility(View.VISIBLE);
			holder.gridLeft.setVisibility(View.VISIBLE);

			fillInContent(holder, item, sender, holder.contentLeft,
					holder.senderNameLeft, holder.actionButtonLeft,
					holder.actionTextLeft, holder.senderPicLeft,
					holder.attachImageLeft, holder.footerLeft,
					holder.dividerLeft);

			holder.senderNameRight.setVisibility(View.GONE);
			holder.senderPicRight.setVisibility(View.GONE);
			holder.gridRight.setVisibility(View.GONE);
		}

		// Only received messages are marked. The in-memory item is changed first, so a later
		// getView for the same item sees "read" and queues no second update.
		if ("unread".equals(item.getState())
				&& !this.currentUserId.equals(item.getSender())) {
			item.setState("read");
			item.setSyncStatus("update");

			final ContentResolver contentResolver = context
					.getContentResolver();
			// In a MessageFormat pattern '' yields one literal quote, so an id ab'c gives the
			// selection message_severId = 'ab''c'.
			final String selection = MessageFormat.format(
					"{0} = ''{1}''",
					"message_severId",
					escapeSql(item.getMessageId()));

			MessageCursorUtil.getInstance().updateItemInBackground(
					contentResolver, item, selection);
		}

		return convertView;
	}

	/**
	 * Populate all of the view widgets with the respective content. Play
	 * around with logic for invitations, images, etc.
	 */
	public void fillInContent(ViewHolder holder, final Message item,
			final String sender, TextView content, TextView senderName,
			Button actionButton, TextView actionText, ImageView senderPic,
			ImageView attachImage, TextView footer, View divider) {

		// When no profile exists for the sender, the raw sender id is shown as the name.
		boolean senderAvail = (profileMap.get(sender) != null);
		String senderNom = senderAvail ? profileMap.get(sender).getName()
				: sender;
		
		senderName.setText(senderNom);

		content.setText(item.getBody());
		final String timeInterval = TimeInterval.getTimeInterval(context,
				R.string.sentOn, item.getDateSent());
		footer.setText(timeInterval);

		/*
		 * attachment
		 */
		final String filePath = item.getAttachmentFilePath();
		// The tag is set even for an empty path so that a download reply meant for this view's
		// previous message no longer matches and is ignored.
		attachImage.setTag(filePath);
		if (TextUtils.isEmpty(filePath)) {
			attachImage.setVisibility(View.GONE);
		} else {
			// Three outcomes: an empty path hides the image; a stored file is shown and opens
			// fullscreen on tap; a missing file keeps it hidden and, if PhotoUtil allows, starts a
			// download whose reply later reveals it.
			if (PhotoUtil.doesImageExistInStorage(filePath)) {
				updateImage(attachImage, filePath);
				attachImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						launchImageActivity(filePath, "Via Message // "
								+ timeInterval, item.getBody());
					}
				});
			} else {
				attachImage.setVisibility(View.GONE);
				if (PhotoUtil.shouldWeDownload(filePath)) {
					attachImage.setVisibility(View.GONE);

					Intent intentDownloader = new Intent(context,
							FileObjectDownloader.class);
					Bundle bundle = new Bundle();

					// The file id sent to the downloader is the last path segment, so
					// "photos/abc.jpg" gives fileId "abc.jpg".
					File file = new File(filePath);
					final String fileId = file.getName();
					bundle.putString("fileId", fileId);
					bundle.putString("filePath", filePath);
					Messenger messenger = new Messenger(new HandlerExtension(
							attachImage, filePath));
					intentDownloader.putExtra(MESSENGER, messenger);
					intentDownloader.putExtras(bundle);

					context.startService(intentDownloader);
				}
			}
		}

		/*
		 * invite
		 */
		if (isTheUserInvited(item)) {
			View.OnClickListener toggleFollowing = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateParticipant(item);
				}
			};
			actionButton.setOnClickListener(toggleFollowing);

			updateInvite(item.getExtraData(), divider, actionText, actionButton);
		} else {
			// Clearing the tag invalidates the token of any updateInvite still running for this
			// recycled button, so its posted changes are skipped.
			actionButton.setTag(null);
			actionButton.setVisibility(View.GONE);
			actionText.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		/*
		 * avatar
		 */
		senderPic.setImageResource(R.drawable.large_person);
		senderPic.setTag(null);
		if (senderAvail) {
			// The avatar is loaded from the profile's photo path, or downloaded the same way as an
			// attachment. If the profile is missing, senderPic shows the placeholder.
			final String photofile = profileMap.get(sender).getPhotoPath();
			senderPic.setTag(photofile);
			if (PhotoUtil.doesImageExistInStorage(photofile)) {
				updateImage(senderPic, photofile);
			} else {
				if (PhotoUtil.shouldWeDownload(photofile)) {
					Intent intentDownloader = new Intent(context,
							FileObjectDownloader.class);
					Bundle bundle = new Bundle();

					File file = new File(photofile);
					final String fileId = file.getName();
					bundle.putString("fileId", fileId);
					bundle.putString("filePath", photofile);
					Messenger messenger = new Messenger(new HandlerExtension(
							senderPic, photofile));
					intentDownloader.putExtra(MESSENGER, messenger);
					intentDownloader.putExtras(bundle);

					context.startService(intentDownloader);
				}
			}
		}
	}

	/**
	 * Inflates the single row layout that contains both halves and caches every child view for
	 * each half in the holder, which is stored as the row's tag for reuse.
	 */
	public View getNewHolderView(ViewGroup parent, final ViewHolder holder) {
		View convertView = inflater.inflate(
				R.layout.message_thread_row_right, parent, false);

		holder.gridLeft = (GridLayout) convertView
				.findViewById(R.id.message_thread_row_grid_left);
		holder.gridRight = (GridLayout) convertView
				.findViewById(R.id.message_thread_row_grid_right);

		holder.contentRight = (TextView) convertView
				.findViewById(R.id.message_thread_row_content_right);
		holder.senderNameRight = (TextView) convertView
				.findViewById(R.id.message_thread_row_sender_name_right);
		holder.actionButtonRight = (Button) convertView
				.findViewById(R.id.message_thread_row_action_button_right);
		holder.actionTextRight = (TextView) convertView
				.findViewById(R.id.message_thread_row_action_text_right);
		holder.senderPicRight = (ImageView) convertView
				.findViewById(R.id.message_thread_row_sender_pic_right);
		holder.attachImageRight = (ImageView) convertView
				.findViewById(R.id.message_thread_row_image_right);
		holder.footerRight = (TextView) convertView
				.findViewById(R.id.message_thread_row_footer_right);
		holder.dividerRight = convertView
				.findViewById(R.id.message_thread_row_content_divider_right);

		holder.contentLeft = (TextView) convertView
				.findViewById(R.id.message_thread_row_content_left);
		holder.senderNameLeft = (TextView) convertView
				.findViewById(R.id.message_thread_row_sender_name_left);
		holder.actionButtonLeft = (Button) convertView
				.findViewById(R.id.message_thread_row_action_button_left);
		holder.actionTextLeft = (TextView) convertView
				.findViewById(R.id.message_thread_row_action_text_left);
		holder.senderPicLeft = (ImageView) convertView
				.findViewById(R.id.message_thread_row_sender_pic_left);
		holder.attachImageLeft = (ImageView) convertView
				.findViewById(R.id.message_thread_row_image_left);
		holder.footerLeft = (TextView) convertView
				.findViewById(R.id.message_thread_row_footer_left);
		holder.dividerLeft = convertView
				.findViewById(R.id.message_thread_row_content_divider_left);

		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Marks the current user as joined for the project id held in the message's extraData. It
	 * updates the first matching local participant row or inserts a new one, sets status "joined",
	 * today's date and sync status "partial", shows a toast, then requests a sync. The context
	 * must be an Activity or the cast throws.
	 */
	public void updateParticipant(Message item) {
		final ContentResolver contentResolver = context.getContentResolver();
		final String selection = "participant_serverId='"
				+ escapeSql(item.getExtraData()) + "'";

		ParticipantCursorUtil util = (ParticipantCursorUtil) ParticipantCursorUtil
				.getInstance();
		Participant[] participants = util
				.getItems(contentResolver, selection);
		boolean isParticipant = participants.length > 0;

		final Participant participant;
		if (isParticipant) {
			participant = participants[0];
		} else {
			participant = new Participant();
		}
		participant.setParticipantId(item.getExtraData());
		participant.setDateJoined(new Date());
		participant.setSyncStatus("partial");
		participant.setStatus("joined");

		if (isParticipant) {
			util.updateItemInBackground(contentResolver, participant,
					selection);
		} else {
			util.insertItemInBackground(contentResolver, participant);
		}
		Toast toast = Toast.makeText(context,
				"You have been added to the project", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		Activity activity = (Activity) context;
		Handler handler = new Handler(new OnError());
		// Sync errors reach the handler, whose OnError callback only logs them.
		Synchronization.handleSyncRequest(activity, handler, 1000, true);

	}

	/**
	 * True only for messages of type "INVITE" whose recipient list contains the current user id,
	 * read fresh from settings.
	 */
	public boolean isTheUserInvited(Message item) {
		boolean isInvited = false;
		boolean isMessageAnInvite = item.getType().equals("INVITE");
		if (isMessageAnInvite) {
			final String currentUserName = ApplicationSettings
					.getCurrentUserId(context);
			for (String recipient : item.getRecipientIds()) {
				if (recipient.equals(currentUserName)) {
					isInvited = true;
					break;
				}
			}
		}
		return isInvited;
	}

	public void updateInvite(final String extraData, final View divider,
			final View inviteText, final View inviteButton) {
		// A fresh object per call; every posted runnable compares it by identity with the button's
		// current tag, so only the latest call for a given button changes its views.
		final Object token = new Object();
		inviteButton.setTag(token);

		AsyncTask<View, Integer, Object> asyncTask = new AsyncTask<View, Integer, Object>() {

			@Override
			protected Object doInBackground(View... params) {
				// getInviteState runs a content query, which is why this switch is in
				// doInBackground; the view changes are posted back to the views instead of being
				// applied here.
				switch (getInviteState(extraData)) {
				// An expired invite shows "Invite expired!" with the button hidden but the text
				// and divider visible.
				case CLOSED:
					inviteText.post(new Runnable() {
						@Override
						public void run() {
							if (inviteButton.getTag() != token) return;
							((TextView) inviteText).setText("Invite expired!");
						}
					});
					inviteButton.post(new Runnable() {
						@Override
						public void run() {
							if (inviteButton.getTag() != token) return;
							((TextView) inviteButton)
									.setVisibility(View.GONE);
							inviteText.setVisibility(View.VISIBLE);
							divider.setVisibility(View.VISIBLE);
						}
					});
					break;
				// A pending invite shows the prompt text together with the join button.
				case INVITED:
					inviteText.post(new Runnable() {
						@Override
						public void run() {
							if (inviteButton.getTag() != token) return;
							((TextView) inviteText).setText("To join project: ");
						}
					});
					inviteButton.post(new Runnable() {
						@Override
						public void run() {
							if (inviteButton.getTag() != token) return;
							inviteText.setVisibility(View.VISIBLE);
							inviteButton.setVisibility(View.VISIBLE);
							divider.setVisibility(View.VISIBLE);
						}
					});
					break;
				// An accepted invite shows "You are participating!" and hides the button.
				case ACCEPTED:
					inviteText.post(new Runnable() {
						@Override
						public void run() {
							if (inviteButton.getTag() != token) return;
							((TextView) inviteText)
									.setText("You are participating!");
						}
					});
					inviteButton.post(new Runnable() {
						@Override
						public void run() {
							if (inviteButton.getTag() != token) return;
							((TextView) inviteButton)
									.setVisibility(View.GONE);
							inviteText.setVisibility(View.VISIBLE);
							divider.setVisibility(View.VISIBLE);
						}
					});
					break;
				default:
					inviteButton.post(new Runnable() {
						@Override
						public void run() {
							if (inviteButton.getTag() != token) return;
							inviteText.setVisibility(View.GONE);
							inviteButton.setVisibility(View.GONE);
							divider.setVisibility(View.GONE);
						}
					});
				}
				return null;
			}

		};
		// The views passed here are not read by doInBackground, which uses the captured final
		// references.
		asyncTask.execute(inviteText, inviteButton);
	}

	enum InviteState {
		INVITED, ACCEPTED, CLOSED;
	}

	/**
	 * Returns CLOSED for the "closed_invite" marker or when no local participant row has the given
	 * server id; otherwise ACCEPTED if the first matching row has status "joined", else INVITED.
	 * It queries the content resolver, so updateInvite calls it off the main thread.
	 */
	public InviteState getInviteState(String extraData) {
		final ContentResolver contentResolver = context.getContentResolver();
		InviteState inviteState;

		// invitation has expired
		if (extraData.equals("closed_invite")) {
			inviteState = InviteState.CLOSED;
		} else {
			final String selection = "participant_serverId='"
					+ escapeSql(extraData) + "'";

			ParticipantCursorUtil util = (ParticipantCursorUtil) ParticipantCursorUtil
					.getInstance();
			Participant[] participants = util.getItems(contentResolver,
					selection);

			boolean isParticipant = participants.length > 0;

			if (!isParticipant) {
				inviteState = InviteState.CLOSED;
			} else {
				inviteState = InviteState.INVITED;
				if (participants.length > 0) {
					Participant participant = participants[0];
					if (participant.getStatus().equals("joined")) {
						inviteState = InviteState.ACCEPTED;
					}
				}
			}
		}
		return inviteState;
	}

	/**
	 * True only when the first participant row matching params[0] has status "joined"; any further
	 * arguments are not read.
	 */
	public boolean isThisPersonAlreadyAMember(String... params) {
		final ContentResolver contentResolver = this.context
				.getContentResolver();
		final String selection = "participant_serverId='"
				+ escapeSql(params[0]) + "'";

		ParticipantCursorUtil util = (ParticipantCursorUtil) ParticipantCursorUtil
				.getInstance();
		Participant[] participants = util
				.getItems(contentResolver, selection);

		boolean isParticipant = participants.length > 0;

		if (!isParticipant) {
			return false;
		} else {
			if (participants.length > 0) {
				Participant participant = participants[0];
				if (participant.getStatus().equals("joined")) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Same lookup as the varargs variant for a single id: true only when the first matching row
	 * has status "joined".
	 */
	protected boolean isThisPersonAlreadyMember(String recipientId) {
		final ContentResolver contentResolver = this.context
				.getContentResolver();
		final String selection = "participant_serverId='"
				+ escapeSql(recipientId) + "'";

		ParticipantCursorUtil util = (ParticipantCursorUtil) ParticipantCursorUtil
				.getInstance();
		Participant[] participants = util
				.getItems(contentResolver, selection);

		boolean isParticipant = participants.length > 0;

		if (!isParticipant) {
			return false;
		} else {
			if (participants.length > 0) {
				Participant participant = participants[0];
				if (participant.getStatus().equals("joined")) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// For O'Neil the result is O''Neil, so a selection reads participant_serverId='O''Neil';
		// null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Opens fullscreen only if the file is still in storage; the heading carries the sent time and
	 * the caption is the message body.
	 */
	protected void launchImageActivity(final String filePath,
			final String heading, final String chyron) {
		if (PhotoUtil.doesImageExistInStorage(filePath)) {
			final Intent intent = ImageFullscreen.getIntentToLaunch(
					this.context, filePath, chyron, "", heading);
			intent.putExtra("photopath", filePath);
			this.getContext().startActivity(intent);
		}
	}

	/**
	 * The two-argument startActivity with an options bundle exists only from Jelly Bean on, so
	 * older platforms drop the bundle.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startActivity(Intent intent, Bundle bundle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.getContext().startActivity(intent, bundle);
		} else {
			this.getContext().startActivity(intent);
		}
	}

	/**
	 * Shows the view at once and defers decoding to the view's message queue. The transient-state
	 * flag asks the list not to recycle this view while the load is pending; View keeps it as a
	 * count, so each true here is paired with the false in the runnable.
	 */
	private static void updateImage(final ImageView imageView,
			final String filename) {
		imageView.setVisibility(View.VISIBLE);
		imageView.setHasTransientState(true);

		imageView.post(new Runnable() {
			@Override
			public void run() {
				// The stored path is resolved relative to the application directory from
				// SelmetorApplication.getDir.
				File mFileTemp = new File(SelmetorApplication.getDir(), filename);
				PhotoUtil
						.scaleBitmap(mFileTemp, imageView, false, true);
				
				imageView.setHasTransientState(false);
			}
		});
	}

	/**
	 * One holder per inflated row, with one set of references for each half; getView chooses which
	 * set fillInContent fills.
	 */
	static class ViewHolder {
		GridLayout gridLeft;
		GridLayout gridRight;

		TextView contentRight;
		TextView senderNameRight;
		Button actionButtonRight;
		TextView actionTextRight;
		ImageView senderPicRight;
		ImageView attachImageRight;
		TextView footerRight;
		View dividerRight;

		TextView contentLeft;
		TextView senderNameLeft;
		Button actionButtonLeft;
		TextView actionTextLeft;
		ImageView senderPicLeft;
		ImageView attachImageLeft;
		TextView footerLeft;
		View dividerLeft;
	}

	/**
	 * The handler keeps the target view and path so that the downloader's reply can update that
	 * view once the file exists. If the row was recycled in the meantime, the view's tag no longer
	 * matches the path and the reply is ignored.
	 */
	private static final class HandlerExtension extends Handler {
		private final ImageView imageView;
		private final String filePath;

		private HandlerExtension(ImageView imageView, final String filePath) {
			this.imageView = imageView;
			this.filePath = filePath;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// The message content is ignored; any reply only triggers a recheck of the tag and of
			// storage before redrawing.
			if (this.filePath.equals(this.imageView.getTag())
					&& PhotoUtil.doesImageExistInStorage(this.filePath)) {
				updateImage(this.imageView, this.filePath);
			}
		}
	}

	/**
	 * Logs each sync error message under the tag "MessageEdit" and returns false, so the Handler
	 * still runs its own handleMessage afterwards.
	 */
	private static final class OnError implements Handler.Callback {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			Log.v("MessageEdit", msg.toString());
			return false;
		}
	}

	/**
	 * Stores the given map reference as is; later changes to that map are seen by rows drawn
	 * afterwards.
	 */
	public void setProfileMap(Map<String, Profile> profileMap) {
		this.profileMap = profileMap;
	}

}
