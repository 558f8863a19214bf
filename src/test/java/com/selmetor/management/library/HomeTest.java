/*
 * Robolectric tests drive the home screen from a cold start. startHome clears the provider's
 * static database handle, creates the providers and launches the activity named by the package's
 * launch intent. The tests then poll the view tree through waitUntil and texts, because loaders
 * and writes finish in their own time. pick and slide open the sliding pane by its handle and step
 * its scroll until it settles, and shown reads which fragment the home container holds. The camera
 * check registers MediaScanner under the media store authority before the editor's camera button
 * is clicked.
 */
package com.selmetor.management.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.msg.MessageCursorUtil;
import com.selmetor.management.library.msg.MessageListActivity;
import com.selmetor.management.library.profile.ProfileDetailsFragment;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.project.ProjectEditorTabbedActivity;
import com.selmetor.management.library.project.ProjectListFragment;
import com.selmetor.management.library.template.TemplateListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The home screen as the launcher starts it: the projects list, a project made in the editor, and
 * the navigation pane.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Polls for up to 20 seconds of wall time. Each round advances the main looper by 50 ms of
	 * virtual time, so posted callbacks and loader results run, then sleeps 10 ms of real time so
	 * background threads can progress.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Every text shown under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A hidden view (INVISIBLE or GONE) returns nothing, and its children are never visited.
		// Only the view's own visibility is checked, not its parents'.
		if (view.getVisibility() != View.VISIBLE) return out;
		// Empty TextViews are skipped, so blank placeholders add no entries.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** As the phone does: the app's process creates its providers, then the launcher intent starts. */
	public static ActivityController<HomeMultipane> startHome() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a new process: no database is open yet (RawQueryProvider keeps one per process)
		Field db = RawQueryProvider.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
		// Providers must exist before the activity starts, because its loaders query them during
		// setup.
		ProviderStart.createAll(context);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(HomeMultipane.class.getName(), launch.getComponent().getClassName());
		// setup() drives create, start, post-create and resume, and makes the activity visible.
		return Robolectric.buildActivity(HomeMultipane.class, launch).setup();
	}

	/** Robolectric draws no frames, so the pane's slide is stepped here until it is open or closed. */
	public static void slide(SlidingPaneLayout pane, boolean open) throws Exception {
		waitUntil(() -> {
			// Each computeScroll call advances the pane's slide by one step. The loop ends once
			// isOpen matches the wanted state, within waitUntil's deadline.
			pane.computeScroll();
			return pane.isOpen() == open;
		});
	}

	/** Opens the pane with its handle, picks a drawer entry; the pane closes again. */
	public static void pick(HomeMultipane home, int entry) throws Exception {
		SlidingPaneLayout pane = (SlidingPaneLayout) home.findViewById(R.id.home_SlidingPane);
		// The entry is clicked only after the pane is fully open.
		home.findViewById(R.id.home_navigation_drawer).performClick();
		slide(pane, true);
		home.findViewById(entry).performClick();
	}

	/**
	 * Returns null while no fragment is attached to the container.
	 */
	public static Fragment shown(HomeMultipane home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.home_container);
	}

	/** The phone's media scanner, which the platform asks to register a camera's file:// output. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers any call with a Bundle holding a file Uri built from the arg path; method
			// and extras are ignored.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining operations are no-ops returning null or 0; only call is used.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The app's process starts with its providers before a test stores its rows. */
	@Before
	public void startProviders() throws Exception {
		ProviderStart.createAll(RuntimeEnvironment.getApplication());
	}

	@Test
	public void projectMadeInTheEditorIsListed() throws Exception {
		// Stored before the home starts, so the list's first load already contains it.
		Project old = new Project();
		old.setProjectId("p0");
		old.setName("Orchard");
		old.setOwnerId("you");
		old.setStatus("new");
		ProjectCursorUtil.getInstance().insertItem(RuntimeEnvironment.getApplication().getContentResolver(), old);

		HomeMultipane home = startHome().get();
		waitUntil(() -> shown(home) instanceof ProjectListFragment
				&& texts(home.findViewById(R.id.projectListGrid)).contains("Orchard"));

		home.findViewById(R.id.buttonNewProject).performClick();
		// The click is recorded rather than performed, so the editor is built from the recorded
		// intent.
		Intent editorIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(ProjectEditorTabbedActivity.class.getName(), editorIntent.getComponent().getClassName());
		ActivityController<ProjectEditorTabbedActivity> controller =
				Robolectric.buildActivity(ProjectEditorTabbedActivity.class, editorIntent).setup();
		ProjectEditorTabbedActivity editor = controller.get();
		((TextView) editor.findViewById(R.id.editProjectName)).setText("Beehives");
		((TextView) editor.findViewById(R.id.editProjectDescription)).setText("Two hives by the barn");

		// the cover from the camera: the camera app writes the photo where the editor asked
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		editor.findViewById(R.id.photo_upload_top_camera).performClick();
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The editor chose this output path; the 8x8 JPEG written there is the file it receives as
		// the photo.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The activity pauses, saves state and stops while the camera is in front. The result is
		// delivered while it is stopped, then it restarts and resumes.
		controller.pause().saveInstanceState(new Bundle()).stop();
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		controller.restart().resume();

		editor.findViewById(R.id.project_editor_button_done).performClick();
		assertTrue(editor.isFinishing());

		// The home activity was never rebuilt, so seeing the new name shows that the list reloads
		// when the table changes.
		waitUntil(() -> texts(home.findViewById(R.id.projectListGrid)).contains("Beehives"));
		// Indexing with [0] expects at least one row named Beehives.
		Project made = ProjectCursorUtil.getInstance().getItems(editor.getContentResolver(),
				BaseCursorUtil.getWhereEqualToString("projects_name", "Beehives"))[0];
		assertEquals("new", made.getStatus());
		// The cover path is relative: projs/, the project id, pics/, then a name of hex digits and
		// dashes ending in .jpg. matches requires the whole string to fit.
		assertTrue(made.getCoverImageFilePath().matches("projs/" + made.getProjectId() + "/pics/[-a-f0-9]+\\.jpg"));
		assertTrue(new File(SelmetorApplication.getDir(), made.getCoverImageFilePath()).exists());
	}

	@Test
	public void missingNameIsRefused() {
		// Built without an intent, so no existing project is given to the editor.
		ProjectEditorTabbedActivity editor = Robolectric.buildActivity(ProjectEditorTabbedActivity.class).setup().get();
		editor.findViewById(R.id.project_editor_button_done).performClick();
		assertTrue(!editor.isFinishing());
		assertNotNull(((TextView) editor.findViewById(R.id.editProjectName)).getError());
		// The empty string is passed as the where clause, and no project row may come back.
		assertEquals(0, ProjectCursorUtil.getInstance().getItems(editor.getContentResolver(), "").length);
	}

	@Test
	public void drawerOpensProfileTemplatesAndMessages() throws Exception {
		Project p = new Project();
		p.setProjectId("p0");
		p.setName("Orchard");
		p.setOwnerId("you");
		p.setStatus("new");
		ProjectCursorUtil.getInstance().insertItem(RuntimeEnvironment.getApplication().getContentResolver(), p);
		HomeMultipane home = startHome().get();
		waitUntil(() -> shown(home) instanceof ProjectListFragment);
		SlidingPaneLayout pane = (SlidingPaneLayout) home.findViewById(R.id.home_SlidingPane);
		// The pane starts closed, so each pick opens it, and slide(pane, false) waits for it to
		// close before the next pick.
		assertTrue(!pane.isOpen());

		pick(home, R.id.navbar_templates);
		waitUntil(() -> shown(home) instanceof TemplateListFragment);
		slide(pane, false);

		pick(home, R.id.navbar_avatar);
		waitUntil(() -> shown(home) instanceof ProfileDetailsFragment);
		slide(pane, false);

		// Messages open as a separate activity, not a fragment, so the check is on the started
		// intent.
		pick(home, R.id.navbar_msg);
		assertEquals(MessageListActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	private static void unreadMessage(String id) {
		Message m = new Message();
		m.setMessageId(id);
		m.setSender("bob@example.org");
		m.setRecipientIds(new String[] {"you"});
		m.setState(Message.MESSAGE_STATE_UNREAD);
		m.setType(Message.MESSAGE_TYPE_PLAINTEXT);
		m.setBody("Hello");
		m.setSyncStatus("synced");
		m.setDateSent(new java.util.Date());
		MessageCursorUtil.getInstance().insertItem(RuntimeEnvironment.getApplication().getContentResolver(), m);
	}

	@Test
	public void unreadMessagesIndicatorShowsTheCountAndOpensTheMessages() throws Exception {
		unreadMessage("m1");
		HomeMultipane home = startHome().get();
		TextView count = (TextView) home.findViewById(R.id.message_indicator_text);
		waitUntil(() -> count.isShown() && "1".contentEquals(count.getText()));

		// Inserted while the home is running: the count changes to 2 without restarting the
		// activity.
		unreadMessage("m2");
		waitUntil(() -> "2".contentEquals(count.getText()));
		home.findViewById(R.id.message_notify_touch_target).performClick();
		assertEquals(MessageListActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
