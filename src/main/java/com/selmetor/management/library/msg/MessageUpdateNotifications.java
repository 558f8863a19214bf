package com.selmetor.management.library.msg;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.R;
import com.selmetor.management.library.participant.ParticipantCreatorUtil;

/**
 * Started after each sync: posts one notification about the unread messages sent by someone other
 * than the current user, opening the message list. The notification keeps one id, so a later sync
 * replaces it instead of adding another.
 */
public class MessageUpdateNotifications extends IntentService {

    private static final String MESSAGE_NOTIFIER = "MessageNotifier";
    private static final int NOTIFICATION_ID = MESSAGE_NOTIFIER.hashCode();
    private static final String UNREAD_FROM_OTHERS = "message_sender!=? AND message_state=?";

    public MessageUpdateNotifications() {
        super(MESSAGE_NOTIFIER);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String currentUserId = ApplicationSettings.getCurrentUserId(context);
        Cursor cursor = getContentResolver().query(MessageContentProvider.CONTENT_URI, null,
                UNREAD_FROM_OTHERS, new String[] { currentUserId, Message.MESSAGE_STATE_UNREAD }, null);
        Message[] messages = MessageCursorUtil.getInstance().extractArrayFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        if (messages.length != 0) {
            createNotification(messages);
        }
    }

    /**
     * The newest message gives the text; the title counts all unread messages.
     */
    public void createNotification(Message[] messages) {
        Message latest = messages[0];
        for (Message m : messages) {
            if (m.getDateSent() != null && (latest.getDateSent() == null
                    || m.getDateSent().after(latest.getDateSent()))) {
                latest = m;
            }
        }
        String senderName = ParticipantCreatorUtil.getNameForPersonId(latest.getSender(),
                getContentResolver());

        Resources res = getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_stat_message);
        String contentTitle = res.getQuantityString(R.plurals.notification_new_messages_title,
                messages.length, messages.length);
        String contentText = getString(R.string.notification_new_message_desc, senderName,
                latest.getSubject());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setNumber(messages.length)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, MessageListActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MessageListActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
