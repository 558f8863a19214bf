/*
 * Robolectric tests of messaging. setUp restarts the providers, stores Bob's profile and one
 * unread message from Bob to "you". Each test then adds its own messages through addMessage and
 * drives either the message list activity or the notification service. The resolver cr writes to
 * the same providers that the activity, TopLevelDataLoader and the service read, so rows inserted
 * before a screen or service starts are what it sees.
 */
package com.selmetor.management.library.msg;

import static com.selmetor.management.library.PeopleTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.TopLevelDataLoader;
import com.selmetor.management.library.profile.ProfileCursorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Stores a synced plaintext message with subject "Garden" and exactly one recipient, dated ago
     * milliseconds before now. For example, m1 uses 60000 and m2 uses 1000, so m1 is the older
     * one, and the list test expects it in the first row.
     */
    private Message addMessage(String id, String from, String to, String state, String body, long ago) {
        Message m = new Message();
        m.setMessageId(id);
        m.setSender(from);
        m.setRecipientIds(new String[] {to});
        m.setState(state);
        m.setType(Message.MESSAGE_TYPE_PLAINTEXT);
        m.setSubject("Garden");
        m.setBody(body);
        m.setSyncStatus("synced");
        m.setDateSent(new Date(System.currentTimeMillis() - ago));
        MessageCursorUtil.getInstance().insertItem(cr, m);
        return m;
    }

    @Before
    public void setUp() throws Exception {
        // Runs before any insert so the rows below go into this test's providers.
        ProviderStart.createAll(app);
        Profile bob = new Profile();
        bob.setPersonId("bob@example.org");
        bob.setName("Bob Stone");
        ProfileCursorUtil.getInstance().insertItem(cr, bob);
        // The unread message from Bob that both tests start with.
        addMessage("m1", "bob@example.org", "you", Message.MESSAGE_STATE_UNREAD, "Welcome aboard", 60000);
    }

    @Test
    public void listShowsTheThreadAndReadingDropsTheUnreadCount() throws Exception {
        // m2 is sent by "you" and is already read, so the unread count for "you" stays at 1, from
        // m1 alone.
        addMessage("m2", "you", "bob@example.org", Message.MESSAGE_STATE_READ, "Thanks", 1000);
        final TopLevelDataLoader home = new TopLevelDataLoader(app);
        assertEquals("1", home.getMessageCount(app, "you"));

        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.message_list);
        // The list fills asynchronously, so waitUntil polls until there is one row per message.
        waitUntil(() -> list.getChildCount() == 2);

        View fromBob = list.getChildAt(0);
        // Bob's row uses the left-hand views and shows his profile name rather than his address.
        // Its right-hand grid is hidden.
        assertEquals("Bob Stone", text(fromBob, R.id.message_thread_row_sender_name_left));
        assertEquals("Welcome aboard", text(fromBob, R.id.message_thread_row_content_left));
        assertEquals(View.GONE, fromBob.findViewById(R.id.message_thread_row_grid_right).getVisibility());
        View mine = list.getChildAt(1);
        // The user's own message uses the right-hand side, and its left grid is hidden.
        assertEquals("Thanks", text(mine, R.id.message_thread_row_content_right));
        assertEquals(View.GONE, mine.findViewById(R.id.message_thread_row_grid_left).getVisibility());

        // Showing the thread marks m1 read in the background, so the count is polled until it
        // drops to "0".
        waitUntil(() -> "0".equals(home.getMessageCount(app, "you")));
        // m1 is read back by its message_severId column. It must now be read, with sync status
        // "update".
        Message read = MessageCursorUtil.getInstance().getItems(cr, "message_severId='m1'")[0];
        assertEquals("read", read.getState());
        assertEquals("update", read.getSyncStatus());
    }

    @Test
    public void afterASyncUnreadMessagesFromOthersPostOneNotification() {
        // m2 is unread and from Bob, so it counts. m3 is unread but sent by "you", so it must not
        // count. With m1 the total is 2.
        addMessage("m2", "bob@example.org", "you", Message.MESSAGE_STATE_UNREAD, "Second", 1000);
        addMessage("m3", "you", "bob@example.org", Message.MESSAGE_STATE_UNREAD, "Mine", 500);

        // handleIntent runs the service's work on the test thread, so the notification is already
        // posted when the asserts run.
        Robolectric.buildIntentService(MessageUpdateNotifications.class,
                new Intent(app, MessageUpdateNotifications.class)).create().handleIntent();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All unread messages are summed into a single notification, not one per message.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("2 unread messages", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text joins the sender's profile name with the subject set by addMessage.
        assertEquals("Bob Stone: Garden", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * The id must name a TextView inside row; otherwise the lookup or the cast fails the test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
