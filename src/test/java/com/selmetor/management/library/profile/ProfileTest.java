/*
 * Robolectric tests of the profile screens. The first test goes from the details fragment's
 * new-profile button, through the editor and a camera shot, to the saved row, the photo file and
 * its file record, and then checks that the details page shows the result. MediaScanProvider sits
 * under the MediaStore authority and records the path the camera should write to. The second test
 * starts TestServer, signs Bob in and uploads his profile with a sync. It then deletes the local
 * copy and runs ProfileDownloader, expecting the open page to reload with the downloaded name.
 */
package com.selmetor.management.library.profile;

import static com.selmetor.management.library.PeopleTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.management.bigcookie.NewSyncBigCookieAdapter;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.TestServer;
import com.selmetor.management.library.authentication.NewRegistrationAuthProcessor;
import com.selmetor.management.library.authentication.SelmetorAccountAuthenticator;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.file.FileObjectCursorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /** The phone's media provider: the platform has it scan the file:// camera target (arg). */
    public static class MediaScanProvider extends ContentProvider {
        /**
         * Static, so the test can read the path the editor passed without holding the provider
         * instance.
         */
        static String scanned;
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // arg is taken as the camera target path. The reply is a fixed content URI under
            // EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * The remaining operations are not used by these tests and return null or zero.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void editorSavesAProfileWithAPhotoAndTheDetailScreenShowsIt() throws Exception {
        ProviderStart.createAll(app);
        // Registered after createAll, so in this test the MediaStore authority resolves to
        // MediaScanProvider.
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        final FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ProfileDetailsFragment()).commitNow();
        // With no profile stored yet, the fragment ends up showing the new-profile control.
        waitUntil(() -> home.findViewById(R.id.newTemplateActionNewCont).isShown());
        home.findViewById(R.id.newTemplateActionNewButton).performClick();
        // The button only starts the editor, so the test builds the editor from the recorded
        // intent.
        Intent editIntent = shadowOf(home).getNextStartedActivity();

        ProfileEditorActivity editor = Robolectric.buildActivity(ProfileEditorActivity.class, editIntent).setup().get();
        ((TextView) editor.findViewById(R.id.editProfileName)).setText("Ann Lee");
        ((TextView) editor.findViewById(R.id.editProfileTitle)).setText("Gardener");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.photo_upload_top_camera).performClick();
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Clicking the camera button starts the capture for a result. The test answers it below.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Before this point the editor passed its target path to the media provider call. The test
        // writes a 40 by 30 JPEG there, as the camera would.
        File shot = new File(MediaScanProvider.scanned);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data means the editor has to take the photo from its own target
        // file.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        editor.findViewById(R.id.profile_editor_button_done).performClick();
        // Done saves the profile and finishes the editor.
        assertTrue(editor.isFinishing());

        // The profile is stored under person id "you", with sync status new until it is synced.
        Profile saved = ProfileCursorUtil.getInstance().getItems(cr, "profile_serverId='you'")[0];
        assertEquals("Ann Lee", saved.getName());
        assertEquals("new", saved.getSyncStatus());
        // The photo path is relative to SelmetorApplication.getDir(): under profiles/, a name of
        // hex digits and dashes, ending in .jpg.
        assertTrue(saved.getPhotoPath().matches("profiles/[-0-9a-f]+\\.jpg"));
        assertTrue(new File(SelmetorApplication.getDir(), saved.getPhotoPath()).isFile());
        // A file record keyed by the file name ties the photo to the Profile type.
        FileObject photo = FileObjectCursorUtil.getInstance().getItems(cr,
                "fileid='" + new File(saved.getPhotoPath()).getName() + "'")[0];
        assertEquals(Profile.class.getCanonicalName(), photo.getOwnerType());

        final TextView name = home.findViewById(R.id.profile_text_name);
        final ImageView badge = home.findViewById(R.id.profile_mugshot);
        // The placeholder is captured first, so a different drawable later shows that the photo
        // replaced it.
        final Drawable placeholder = badge.getDrawable();
        waitUntil(() -> "Ann Lee".contentEquals(name.getText()) && badge.getDrawable() != placeholder);
        assertEquals("Gardener", ((TextView) home.findViewById(R.id.profile_text_title)).getText().toString());

        // Editing again and cancelling the camera keeps the saved photo.
        shadowOf(home).clickMenuItem(R.id.profile_edit);
        ProfileEditorActivity again = Robolectric.buildActivity(ProfileEditorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        again.findViewById(R.id.photo_upload_top_camera).performClick();
        // A cancelled camera result must leave the previously stored photo path unchanged.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        again.findViewById(R.id.profile_editor_button_done).performClick();
        assertEquals(saved.getPhotoPath(), ProfileCursorUtil.getInstance().getItems(cr, "profile_serverId='you'")[0].getPhotoPath());
    }

    /** Registers, then what the phone does on sign-in: the account with its password, the token cached. */
    private Account signIn(String email, String password) {
        // The registration goes to the server started by TestServer.
        new NewRegistrationAuthProcessor().register(email, password);
        Account account = new Account(email, "com.selmetor.management.library");
        AccountManager.get(app).addAccountExplicitly(account, password, null);
        // The token comes from the app's authenticator and is stored with setAuthToken, so later
        // token requests for the account find it cached.
        Bundle token = new SelmetorAccountAuthenticator(app).getAuthToken(null, account, account.type, null);
        AccountManager.get(app).setAuthToken(account, account.type, token.getString(AccountManager.KEY_AUTHTOKEN));
        return account;
    }

    @Test
    public void downloaderFetchesTheProfileFromTheServerAndTheProfilePageShowsIt() throws Exception {
        // The server is started before the providers and stopped in finally, so a failed assert
        // does not leave it running.
        AppServer server = TestServer.start();
        try {
            ProviderStart.createAll(app);
            // Bob's installation sends his profile with a sync
            Account bob = signIn("bob@example.org", "B0B");
            Profile profile = new Profile();
            // The local profile has person id "you" and status new, so the sync under Bob's
            // account uploads it.
            profile.setPersonId("you");
            profile.setName("Bob Stone");
            profile.setSyncStatus("new");
            ProfileCursorUtil.getInstance().insertItem(cr, profile);
            // onPerformSync is called directly with Bob's account rather than being scheduled by
            // the platform.
            new NewSyncBigCookieAdapter(app, false).onPerformSync(bob, new Bundle(),
                    "com.selmetor.management.providers.bigcookie", null, new SyncResult());
            // a new installation of Bob's has no profile until it asks for it
            cr.delete(ProfileContentProvider.CONTENT_URI, null, null);
            final FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            home.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ProfileDetailsFragment()).commitNow();
            waitUntil(() -> home.findViewById(R.id.newTemplateActionNewCont).isShown());

            Intent intent = new Intent(app, ProfileDownloader.class).putExtra(ProfileDownloader.KEY_PERSON_ID, "bob@example.org");
            // handleIntent runs the service on the test thread. The write itself happens later,
            // hence the wait below.
            Robolectric.buildIntentService(ProfileDownloader.class, intent).create().handleIntent();
            // the profile is written on the download's callback thread; the page reloads
            final TextView name = home.findViewById(R.id.profile_text_name);
            waitUntil(() -> "Bob Stone".contentEquals(name.getText()));
        } finally {
            server.stop();
        }
    }
}
