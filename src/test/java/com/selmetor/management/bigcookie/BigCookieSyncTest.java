/*
 * Runs end-to-end sync scenarios in Robolectric against a local test server that is started before
 * each test and stopped after it. Each test signs in, writes rows through the cursor utilities and
 * calls the sync adapters' onPerformSync directly. Between phases it deletes provider rows, clears
 * the shared settings and removes the account, so that the next sign-in starts from an empty
 * install. The first test sends a project and its cover, then gets them back through both the
 * downloader service and the file sync. The second sends an invite, accepts it through the message
 * list screen, and checks that the inviter sees the joined participant and the read invite. signIn
 * and sync are the helpers every phase goes through.
 */
package com.selmetor.management.bigcookie;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.InviteAssignIntentService;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.TestServer;
import com.selmetor.management.library.authentication.NewRegistrationAuthProcessor;
import com.selmetor.management.library.authentication.SelmetorAccountAuthenticator;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.file.FileObjectDownloader;
import com.selmetor.management.library.file.NewSyncFileObjectAdapter;
import com.selmetor.management.library.msg.MessageContentProvider;
import com.selmetor.management.library.msg.MessageCursorUtil;
import com.selmetor.management.library.msg.MessageListActivity;
import com.selmetor.management.library.participant.ParticipantContentProvider;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import server.AppServer;

import static com.selmetor.management.library.PeopleTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BigCookieSyncTest {
    /**
     * Used both as the account type and as the auth-token type.
     */
    private static final String TYPE = "com.selmetor.management.library";
    /**
     * A path relative to the app directory. It is stored on both the project and the file object,
     * so the downloader and the file sync write to the same file.
     */
    private static final String COVER = "projs/p-1/pics/cover.png";
    private AppServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so registrations made in one test do not reach another.
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void projectAndCoverReachTheSecondInstallation() throws Exception {
        // The content providers must exist before any resolver call below.
        ProviderStart.createAll(app);
        // The second argument is used as the already-encrypted password, the same string signIn
        // stores on the account.
        new NewRegistrationAuthProcessor().register("cy@example.com", "C0FFEE");
        ContentResolver cr = app.getContentResolver();

        // installation 1: a new project with its cover, as the project editor saves them
        Account account = signIn("cy@example.com", "C0FFEE");
        Project project = new Project();
        project.setProjectId("p-1");
        project.setName("Garden");
        // A placeholder owner. The assertions after the first sync expect the signed-in e-mail
        // here instead.
        project.setOwnerId("you");
        project.setStatus("new");
        project.setCoverImageFilePath(COVER);
        project.setCreatedOn(new Date());
        project.setLastUpdate(new Date());
        ProjectCursorUtil.getInstance().insertItem(cr, project);
        File cover = new File(SelmetorApplication.getDir(), COVER);
        cover.getParentFile().mkdirs();
        byte[] picture = {1, 2, 3, 4, 5};
        Files.write(cover.toPath(), picture);
        FileObject fileObject = new FileObject();
        fileObject.setFileId("cover.png");
        fileObject.setOwnerId("p-1");
        // The owner id and owner type, the project's canonical class name, tie this file to
        // project p-1.
        fileObject.setOwnerType(Project.class.getCanonicalName());
        // The "new" status is what the assertions later expect to turn into "synced" after the
        // file sync.
        fileObject.setSyncStatus("new");
        fileObject.setRelativeFilePath(COVER);
        fileObject.setLastUpdated(new Date());
        FileObjectCursorUtil.getInstance().insertItem(cr, fileObject);

        // Projects are synced first, then files; the next three assertions check that both rows
        // now read "synced".
        sync(new NewSyncBigCookieAdapter(app, false), account);
        sync(new NewSyncFileObjectAdapter(app, false), account);
        Project sent = ProjectCursorUtil.getInstance().getItems(cr, "projects_serverId='p-1'")[0];
        assertEquals("synced", sent.getStatus());
        assertEquals("cy@example.com", sent.getOwnerId());
        assertEquals("synced", FileObjectCursorUtil.getInstance().getItems(cr, "fileid='cover.png'")[0].getSyncStatus());

        // installation 2: the same user on a fresh install
        cr.delete(ProjectContentProvider.CONTENT_URI, null, null);
        cr.delete(FileObjectContentProvider.CONTENT_URI, null, null);
        cover.delete();
        // Clearing this settings file also drops sync state such as the lastSync key used in the
        // other test.
        app.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE).edit().clear().commit();
        AccountManager.get(app).removeAccountExplicitly(account);
        account = signIn("cy@example.com", "C0FFEE");

        // Only the project sync runs here. The project comes back, but its cover file is still
        // missing from disk.
        sync(new NewSyncBigCookieAdapter(app, false), account);
        Project[] received = ProjectCursorUtil.getInstance().getItems(cr, "projects_serverId='p-1'");
        assertEquals(1, received.length);
        assertEquals("Garden", received[0].getName());
        assertEquals("synced", received[0].getStatus());

        // the list asks for the cover it does not have
        Intent download = new Intent(app, FileObjectDownloader.class);
        download.putExtra(FileObjectDownloader.KEY_FILEID, "cover.png");
        download.putExtra(FileObjectDownloader.KEY_PATH, received[0].getCoverImageFilePath());
        // The messenger lets the downloader post replies to a handler on the main looper.
        // handleIntent runs the download on the test thread.
        download.putExtra(FileObjectDownloader.KEY_MSGER, new Messenger(new Handler(Looper.getMainLooper())));
        Robolectric.buildIntentService(FileObjectDownloader.class, download).handleIntent();
        assertArrayEquals(picture, Files.readAllBytes(cover.toPath()));
        // After the download there is exactly one file-object row for the cover, not a duplicate.
        assertEquals(1, FileObjectCursorUtil.getInstance().getItems(cr, "fileid='cover.png'").length);

        // the file sync brings the cover down too, though this install has no new files to send
        cover.delete();
        sync(new NewSyncFileObjectAdapter(app, false), account);
        assertArrayEquals(picture, Files.readAllBytes(cover.toPath()));
    }

    @Test
    public void anInviteIsJoinedFromTheMessagesListAndTheInviterSeesThePersonJoined() throws Exception {
        ProviderStart.createAll(app);
        new NewRegistrationAuthProcessor().register("cy@example.com", "C0FFEE");
        new NewRegistrationAuthProcessor().register("dee@example.com", "D00D");
        ContentResolver cr = app.getContentResolver();
        // The same settings file that holds lastSync, which is removed and checked below.
        SharedPreferences settings = app.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE);

        // installation 1: cy invites dee to his project, as the invite screen starts the service
        Account account = signIn("cy@example.com", "C0FFEE");
        Project project = new Project();
        project.setProjectId("p-1");
        project.setName("Garden");
        project.setOwnerId("cy@example.com");
        project.setStatus("new");
        ProjectCursorUtil.getInstance().insertItem(cr, project);
        // Starts the invite service with project p-1, a null argument, a one-element invitee list
        // and an empty array. The started intent is then taken from the shadow application and run
        // in place.
        InviteAssignIntentService.inviteAssignIntentService(app, "p-1", null,
                new ArrayList<>(Collections.singletonList("dee@example.com")), new String[0]);
        Robolectric.buildIntentService(InviteAssignIntentService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();

        sync(new NewSyncBigCookieAdapter(app, false), account);
        // The invite message created by the service is marked "synced" after the first sync.
        assertEquals("synced", MessageCursorUtil.getInstance().getItems(cr, null)[0].getSyncStatus());
        // lastSync is removed and a sync is run again to check that the adapter writes it back.
        settings.edit().remove("lastSync").commit();
        sync(new NewSyncBigCookieAdapter(app, false), account);
        assertTrue(settings.contains("lastSync"));

        // installation 2: dee's phone
        cr.delete(ProjectContentProvider.CONTENT_URI, null, null);
        cr.delete(MessageContentProvider.CONTENT_URI, null, null);
        settings.edit().clear().commit();
        AccountManager.get(app).removeAccountExplicitly(account);
        account = signIn("dee@example.com", "D00D");

        sync(new NewSyncBigCookieAdapter(app, false), account);
        Message[] received = MessageCursorUtil.getInstance().getItems(cr, null);
        assertEquals(1, received.length);
        // The invitee receives exactly one message, of invite type, with the inviter as sender.
        assertEquals(Message.MESSAGE_TYPE_INVITE, received[0].getType());
        assertEquals("cy@example.com", received[0].getSender());

        // dee opens her messages and taps Join on the invite
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.message_list);
        // waitUntil polls until the single row is shown with its Join button visible and the
        // pre-join text.
        waitUntil(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.message_thread_row_action_button_left).isShown()
                && "To join project: ".equals(inviteText(list)));
        list.getChildAt(0).findViewById(R.id.message_thread_row_action_button_left).performClick();
        // Tapping Join marks the participant "joined" locally. The sync that follows sends it,
        // after which the row text changes.
        waitUntil(() -> "joined".equals(ParticipantCursorUtil.getInstance().getItems(cr, null)[0].getStatus()));
        sync(new NewSyncBigCookieAdapter(app, false), account);
        waitUntil(() -> "You are participating!".equals(inviteText(list)));
        messages.finish();

        // installation 1 again, fresh: cy sees dee joined, and still his invite that dee has read
        cr.delete(ProjectContentProvider.CONTENT_URI, null, null);
        cr.delete(MessageContentProvider.CONTENT_URI, null, null);
        cr.delete(ParticipantContentProvider.CONTENT_URI, null, null);
        settings.edit().clear().commit();
        AccountManager.get(app).removeAccountExplicitly(account);
        account = signIn("cy@example.com", "C0FFEE");
        sync(new NewSyncBigCookieAdapter(app, false), account);
        Participant dee = ParticipantCursorUtil.getInstance().getItems(cr, null)[0];
        assertEquals("dee@example.com", dee.getPersonId());
        assertEquals("joined", dee.getStatus());
        Message invite = MessageCursorUtil.getInstance().getItems(cr, null)[0];
        // "read" here shows that the invitee's reading of the message reached the inviter's copy.
        assertEquals("read", invite.getState());
    }

    private static String inviteText(ListView list) {
        // Reads the first row's left action text, and fails if the list has no rows.
        return ((TextView) list.getChildAt(0).findViewById(R.id.message_thread_row_action_text_left)).getText().toString();
    }

    /** What the phone does on sign-in: the account with its password, and the token cached. */
    private Account signIn(String email, String encryptedPassword) {
        // The password is stored on the account. The authenticator then fetches a token from the
        // server with it, and setAuthToken caches that token for the adapters to read.
        Account account = new Account(email, TYPE);
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, encryptedPassword, null);
        Bundle token = new SelmetorAccountAuthenticator(app).getAuthToken(null, account, TYPE, null);
        accountManager.setAuthToken(account, TYPE, token.getString(AccountManager.KEY_AUTHTOKEN));
        return account;
    }

    private static void sync(android.content.AbstractThreadedSyncAdapter adapter, Account account) {
        // Runs the sync on the test thread with empty extras and no provider client. The
        // SyncResult is discarded, so a failed sync shows up only in the later assertions.
        adapter.onPerformSync(account, new Bundle(), "com.selmetor.management.providers.bigcookie", null, new SyncResult());
    }
}
