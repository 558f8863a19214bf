/*
 * Drives a new install through the new-user screen against a local AppServer that offers two
 * featured templates, and checks that picking both yields two projects. featuredData writes the
 * server's template, file and create-file JSON into a temporary folder. The test then points
 * ApplicationSettings at the server's port, creates the content providers and builds
 * HomeMultipane. runStartedServices and waitFor work together: each poll advances the main looper
 * and then synchronously runs the intent services the app queued, so the queued work runs between
 * UI checks. tearDown stops the server the test started.
 */
package com.selmetor.management.library.template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.HomeMultipane;
import com.selmetor.management.library.HomeTest;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.TestServer;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.project.ProjectListFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class NewUserOnboardingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppServer server;

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	/** The server's featured data: two templates, each a project, with their create files. */
	private File featuredData() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// mkdirs on featured/files also creates featured, so every later write finds its parent
		// directory.
		File dir = new File(folder.getRoot(), "featured");
		new File(dir, "files").mkdirs();
		Template[] templates = new Template[2];
		FileObject[] files = new FileObject[2];
		Date now = new Date();
		for (int i = 0; i < 2; i++) {
			Template t = new Template();
			t.setTemplateId("ft" + i);
			t.setName("Featured " + i);
			t.setCreatedBy("selmetor");
			// For i = 0 the create file id is "ft0.json", which is also the file row's id and name
			// and the name of the file written under featured/files.
			t.setCreateFileId("ft" + i + ".json");
			t.setSyncStatus("synced");
			t.setCreatedOn(now);
			t.setLastUpdate(now);
			templates[i] = t;
			FileObject f = new FileObject();
			f.setFileId(t.getCreateFileId());
			f.setName(t.getCreateFileId());
			f.setOwnerId(t.getTemplateId());
			f.setOwnerType(Template.class.getCanonicalName());
			// The file row belongs to its template through the owner id and Template's canonical
			// name; for i = 0 its path is "templates/ft0/json/ft0.json".
			f.setRelativeFilePath("templates/ft" + i + "/json/" + t.getCreateFileId());
			f.setLastUpdated(now);
			files[i] = f;
			Project p = new Project();
			p.setProjectId("tp" + i);
			p.setName("Featured " + i);
			p.setOwnerId("selmetor");
			p.setCoverImageFilePath("");
			p.setCreatedOn(now);
			p.setLastUpdate(now);
			// The create file holds one component typed as Project, carrying the project and an id
			// map that gives its server id ("tp0" for i = 0) and its owner.
			TemplateComponent c = new TemplateComponent();
			c.setType(Project.class.getCanonicalName());
			c.getIdMap().put("projects_serverId", "tp" + i);
			c.getIdMap().put("projects_owner", "selmetor");
			c.setItem(p);
			mapper.writeValue(new File(dir, "files/" + f.getFileId()), new TemplateComponent[]{c});
		}
		mapper.writeValue(new File(dir, "templates.json"), templates);
		mapper.writeValue(new File(dir, "files.json"), files);
		// Returns the temporary root, the parent of "featured", which is what AppServer.start
		// receives.
		return folder.getRoot();
	}

	/** The phone's part: run the services the app started. */
	@SuppressWarnings("unchecked")
	private static void runStartedServices(Application app) throws Exception {
		Intent intent;
		// Drains the shadow application's queue of started services; services started while
		// another is handled join the queue and are picked up before the loop ends.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// Only IntentService subclasses are run, synchronously on this thread; other started
			// services leave the queue without running. The check also makes the unchecked cast
			// hold.
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
			}
		}
	}

	/** Lets time pass on the main looper (the home screen debounces by 200 ms) until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		TestServer.waitFor(() -> {
			// Each poll moves the main looper's clock 100 ms before testing the condition, so two
			// polls cover the 200 ms debounce.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	@Test
	public void twoFeaturedTemplatesPickedOnANewInstallBecomeTwoProjects() throws Exception {
		server = AppServer.start(0, featuredData());
		// PORT_HOST is a private static field, so it is set as a string with a null target, before
		// the home screen can start any request.
		Field port = ApplicationSettings.class.getDeclaredField("PORT_HOST");
		port.setAccessible(true);
		port.set(null, String.valueOf(server.getPort()));
		Application app = (Application) SelmetorApplication.getContext();
		// a phone creates every provider at process start
		ProviderStart.createAll(app);

		HomeMultipane home = Robolectric.buildActivity(HomeMultipane.class).setup().get();
		// the new-user screen lists both featured templates once their files are downloaded
		waitFor(() -> {
			// Services run in every poll because the screen queues the template downloads as it
			// loads; the checked exception is wrapped since BooleanSupplier cannot throw one.
			try { runStartedServices(app); } catch (Exception e) { throw new RuntimeException(e); }
			ViewGroup grid = home.findViewById(R.id.newUserListGrid);
			return grid != null && grid.getChildCount() == 2
					&& grid.getChildAt(0).findViewById(R.id.card_content_action1).isEnabled()
					&& grid.getChildAt(1).findViewById(R.id.card_content_action1).isEnabled();
		});
		ViewGroup grid = home.findViewById(R.id.newUserListGrid);
		grid.getChildAt(0).findViewById(R.id.card_content_action1).performClick();
		grid.getChildAt(1).findViewById(R.id.card_content_action1).performClick();
		View start = home.findViewById(R.id.newUserActionButton);
		waitFor(() -> start.isShown());
		start.performClick();

		waitFor(() -> {
			// Pressing start queues the services that build the picked projects; they keep running
			// until the home screen shows the project list.
			try { runStartedServices(app); } catch (Exception e) { throw new RuntimeException(e); }
			return HomeTest.shown(home) instanceof ProjectListFragment;
		});
		// beside the tutorial project the app made for the new install
		Project[] projects = ProjectCursorUtil.getInstance().getItems(app.getContentResolver(), null, "projects_name");
		assertEquals(3, projects.length);
		assertEquals("Featured 0", projects[0].getName());
		assertEquals("Featured 1", projects[1].getName());
		assertEquals("How to use Selmetor", projects[2].getName());
	}
}
