package com.selmetor.management.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.UnpaidStore;
import com.selmetor.management.library.project.ProjectEditorTabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.AppServer;

/**
 * The start, not part of the test run (surefire runs only *Test classes by default):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Runs the app as a phone would: the replacement server on the app's host setting, the store
 * stand-in behind the billing intent, then the launcher intent of the manifest. It prints the texts
 * the home screen shows and draws it to target/start.png (a new install: the new-user screen), and
 * to target/start-projects.png after a project was made in the editor (the projects list).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		run(false, "target/start.png");
	}

	@Test
	public void startWithProjects() throws Exception {
		run(true, "target/start-projects.png");
	}

	private void run(boolean makeProject, String screenshot) throws Exception {
		Application app = (Application) SelmetorApplication.getContext();
		// The server must listen on the port the app's host setting names; a non-numeric value
		// throws here, before anything starts.
		int port = Integer.parseInt(app.getString(com.selmetor.android.common.R.string.host_port));
		// The finally below stops it, so a failed run does not leave the port taken for the other
		// test in this class.
		AppServer server = AppServer.start(port, null);
		try {
			handStoreToHost(app);
			if (makeProject) {
				ProjectEditorTabbedActivity editor = Robolectric.buildActivity(ProjectEditorTabbedActivity.class).setup().get();
				((TextView) editor.findViewById(R.id.editProjectName)).setText("Community garden");
				((TextView) editor.findViewById(R.id.editProjectDescription)).setText("Beds, compost and the watering rota");
				editor.findViewById(R.id.project_editor_button_done).performClick();
			}
			HomeMultipane home = HomeTest.startHome().get();
			HomeTest.waitUntil(() -> {
				Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.home_container);
				return shown != null && shown.getView() != null;
			});
			// loaders and images settle
			for (int i = 0; i < 40; i++) {
				// Each round moves the main looper 100 ms and sleeps 25 ms of real time for
				// background work: 40 rounds give 4 s of looper time and about 1 s real.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(25);
			}
			Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.home_container);
			SlidingPaneLayout pane = (SlidingPaneLayout) home.findViewById(R.id.home_SlidingPane);
			System.out.println("Screen: " + shown.getClass().getSimpleName());
			// Only the pane's second child is read, so the printed texts leave out the first
			// child.
			for (String text : HomeTest.texts(pane.getChildAt(1))) {
				System.out.println("  " + text);
			}
			View decor = home.getWindow().getDecorView();
			// The qualifiers give 360x640 dp at xhdpi (2x), so the image is about 720x1280 px.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File file = new File(screenshot);
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/** The host resolves the store's billing intent to the store stand-in, which answers unpaid. */
	private static void handStoreToHost(Application app) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, new UnpaidStore(app));
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = component.getPackageName();
		info.serviceInfo.name = component.getClassName();
		// Both are needed: the mapping answers the bind, and the resolve info lets a lookup of
		// services for the intent find one.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
	}
}
