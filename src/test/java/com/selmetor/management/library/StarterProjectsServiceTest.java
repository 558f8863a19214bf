/*
 * Covers the tutorial project that a new install receives. The home screen starts services, and
 * the test runs them by hand; the tutorial card then appears in the project list, its notebook is
 * opened and a note is saved. After sign-in and the two sync adapters, the rows and files that
 * used the "you--" prefix must use the signed-in user's prefix, and the note must still be found.
 * That also holds after every local row, file, setting and the account are wiped and the same user
 * signs in again. A second test checks that an existing project means no tutorial is added.
 */
package com.selmetor.management.library;

import static com.selmetor.management.library.HomeTest.texts;
import static com.selmetor.management.library.HomeTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowContextProvider;
import com.selmetor.engine.framework.android.provider.FlowInstanceNodeProvider;
import com.selmetor.engine.framework.android.provider.FlowTreeProvider;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.management.bigcookie.NewSyncBigCookieAdapter;
import com.selmetor.management.library.authentication.NewRegistrationAuthProcessor;
import com.selmetor.management.library.authentication.SelmetorAccountAuthenticator;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.file.NewSyncFileObjectAdapter;
import com.selmetor.management.library.participant.ParticipantContentProvider;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.project.ProjectActivity;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.project.ProjectListFragment;
import com.selmetor.management.library.template.NewUserFragment;
import com.selmetor.management.library.work.WorkContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import server.AppServer;

/** The tutorial project a new install gets from the service the home screen starts. */
@RunWith(RobolectricTestRunner.class)
public class StarterProjectsServiceTest {
	/**
	 * Account name and the account and token type, used together in signIn for AccountManager and
	 * the authenticator.
	 */
	private static final String USER = "cy@example.com";
	private static final String TYPE = "com.selmetor.management.library";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();
	/**
	 * Only the first test assigns this, so stopServer has to allow null.
	 */
	private AppServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** The phone's part: runs the services the app started. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		Intent intent;
		// Robolectric records started services without running them; each getNextStartedService
		// call removes one intent, so the loop drains the queue, including services started while
		// an earlier one runs.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents with no component are skipped, as there is no class to build.
			if (intent.getComponent() == null) continue;
			// A class name missing from the test classpath throws ClassNotFoundException and fails
			// the test.
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// Only IntentService subclasses run, synchronously through handleIntent; any other
			// service intent is consumed and dropped. The cast below is checked here, hence the
			// unchecked suppression.
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
			}
		}
	}

	/**
	 * Returns the first direct child whose texts contain the given string, or null; a view that is
	 * not a GridLayout throws ClassCastException, and a null view throws NullPointerException.
	 */
	private static View card(View grid, String text) {
		GridLayout cards = (GridLayout) grid;
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (texts(cards.getChildAt(i)).contains(text)) return cards.getChildAt(i);
		}
		return null;
	}

	/** From the project list: the tutorial's card with its cover, the notebook opened from its page. */
	private ActivityController<WorkFlowActivity> openNotebook(HomeMultipane home) throws Exception {
		// Each poll also runs newly started services, because the tutorial project and its cover
		// come from them. The wait ends only when the card exists and its image view holds a
		// drawable.
		waitUntil(() -> {
			runStartedServices();
			View tutorial = card(home.findViewById(R.id.projectListGrid), "How to use Selmetor");
			return tutorial != null && ((ImageView) tutorial.findViewById(R.id.project_row_image)).getDrawable() != null;
		});
		// The card is looked up again, since the one found inside the lambda is not visible here.
		card(home.findViewById(R.id.projectListGrid), "How to use Selmetor").performClick();
		// The click only records an intent; the ProjectActivity is built from that recorded
		// intent.
		ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// the notebook's card is enabled once its flow file is here
		waitUntil(() -> {
			runStartedServices();
			View notes = project.findViewById(R.id.project_details_notes_content_row);
			// The notes row may not be inflated yet, so it is checked for null before card reads
			// its children.
			View notebook = notes == null ? null : card(notes, "Tutorial notebook");
			return notebook != null && notebook.isEnabled();
		});
		card(project.findViewById(R.id.project_details_notes_content_row), "Tutorial notebook").performClick();
		// A one-element array lets the lambda keep the intent, because a local captured by a
		// lambda must be effectively final.
		Intent[] run = new Intent[1];
		waitUntil(() -> (run[0] = shadowOf(project).getNextStartedActivity()) != null);
		assertEquals(WorkFlowActivity.class.getName(), run[0].getComponent().getClassName());
		ActivityController<WorkFlowActivity> controller = Robolectric.buildActivity(WorkFlowActivity.class, run[0]).setup();
		// Returns only once the notebook's layout includes the note title field.
		waitUntil(() -> controller.get().findViewById(R.id.note_entry_title) != null);
		return controller;
	}

	/** A note kept in the tutorial notebook. */
	private void takeANote(HomeMultipane home) throws Exception {
		// The activity is paused, stopped and destroyed, and started services are run, before the
		// rows are read, so the check sees whatever those steps wrote.
		ActivityController<WorkFlowActivity> controller = openNotebook(home);
		WorkFlowActivity notebook = controller.get();
		((EditText) notebook.findViewById(R.id.note_entry_title)).setText("First note");
		notebook.findViewById(R.id.next).performClick();
		controller.pause().stop().destroy();
		runStartedServices();
		boolean kept = false;
		// A null selection reads every row; the OR makes any single row with this context id and
		// value enough, whatever the row order.
		for (FlowContextRow row : FlowContextCursorUtil.getInstance().getItems(cr, null)) {
			kept |= "flowyounotebooktutorial.s1.title".equals(row.getContextId()) && "First note".equals(row.getValue());
		}
		assertTrue(kept);
	}

	/** The note taken before sign-in, behind the notebook's Previous. */
	private void findTheNote(HomeMultipane home) throws Exception {
		ActivityController<WorkFlowActivity> controller = openNotebook(home);
		WorkFlowActivity notebook = controller.get();
		// Previous leads back to the screen holding the title typed before sign-in; the wait ends
		// when that field shows it.
		notebook.findViewById(R.id.previous).performClick();
		waitUntil(() -> "First note".equals(((EditText) notebook.findViewById(R.id.note_entry_title)).getText().toString()));
		controller.pause().stop().destroy();
	}

	private Account signIn() {
		Account account = new Account(USER, TYPE);
		AccountManager accountManager = AccountManager.get(app);
		// The account is added explicitly before a token is requested, and the token is stored on
		// the account for the sync adapters to read. If the authenticator returned a null Bundle,
		// the getString below would throw.
		accountManager.addAccountExplicitly(account, "C0FFEE", null);
		Bundle token = new SelmetorAccountAuthenticator(app).getAuthToken(null, account, TYPE, null);
		accountManager.setAuthToken(account, TYPE, token.getString(AccountManager.KEY_AUTHTOKEN));
		return account;
	}

	private void sync(Account account) {
		// Runs synchronously on the test thread, with the big-cookie adapter before the
		// file-object adapter. Both get the same authority string and a fresh Bundle and
		// SyncResult.
		new NewSyncBigCookieAdapter(app, false).onPerformSync(account, new Bundle(), "com.selmetor.management.providers.bigcookie", null, new SyncResult());
		new NewSyncFileObjectAdapter(app, false).onPerformSync(account, new Bundle(), "com.selmetor.management.providers.bigcookie", null, new SyncResult());
	}

	@Test
	public void aNewInstallGetsTheTutorialWhichSyncsUnderTheUsersIds() throws Exception {
		// TestServer.start points the app's host setting at the new server, so register and every
		// later sync go to it.
		server = TestServer.start();
		new NewRegistrationAuthProcessor().register(USER, "C0FFEE");
		HomeMultipane home = HomeTest.startHome().get();
		// A new install first shows the new-user screen. Running the started services afterwards
		// carries out what the home screen started.
		waitUntil(() -> HomeTest.shown(home) instanceof NewUserFragment);
		runStartedServices();
		HomeTest.pick(home, R.id.navbar_projects);
		waitUntil(() -> HomeTest.shown(home) instanceof ProjectListFragment);
		takeANote(home);

		Account account = signIn();
		sync(account);
		// Prefix expected on every synced id in place of "you--", e.g. "you--howtoproject" becomes
		// this prefix followed by "howtoproject".
		String mine = "cy-at-example.com--";
		assertEquals(1, ProjectCursorUtil.getInstance().getItems(cr, "projects_serverId='" + mine + "howtoproject'").length);
		// Zero rows may keep the pre-sign-in prefix, for projects here and for file objects below.
		assertEquals(0, ProjectCursorUtil.getInstance().getItems(cr, "projects_serverId like 'you--%'").length);
		assertEquals(0, FileObjectCursorUtil.getInstance().getItems(cr, "fileid like 'you--%'").length);
		File dir = SelmetorApplication.getDir();
		// The flow file and cover must sit under the directory named with the new project id, and
		// the old directory must be gone.
		assertTrue(new File(dir, "projs/" + mine + "howtoproject/flows/" + mine + "notebooktutorial.flow").isFile());
		assertTrue(new File(dir, "projs/" + mine + "howtoproject/pics/" + mine + "howtoproject_cover.png").isFile());
		assertFalse(new File(dir, "projs/you--howtoproject").exists());
		HomeMultipane relaunched = HomeTest.startHome().get();
		waitUntil(() -> HomeTest.shown(relaunched) instanceof ProjectListFragment);
		findTheNote(relaunched);

		// a fresh install of the same user
		for (Uri uri : new Uri[]{ProjectContentProvider.CONTENT_URI, WorkContentProvider.CONTENT_URI, AssignmentContentProvider.CONTENT_URI,
				ParticipantContentProvider.CONTENT_URI, FileObjectContentProvider.CONTENT_URI, FlowInstanceNodeProvider.CONTENT_URI,
				FlowTreeProvider.CONTENT_URI, FlowContextProvider.CONTENT_URI}) {
			// A null selection deletes every row of each provider. The project files, settings and
			// account are removed next, so the following sign-in and sync start from nothing
			// local.
			cr.delete(uri, null, null);
		}
		deleteAll(new File(dir, "projs"));
		app.getSharedPreferences("SelmetorSettings", 0).edit().clear().commit();
		AccountManager.get(app).removeAccountExplicitly(account);
		sync(signIn());
		HomeMultipane again = HomeTest.startHome().get();
		waitUntil(() -> HomeTest.shown(again) instanceof ProjectListFragment);
		// the server kept the note's instance and answers under the user's ids alone
		RawQueryProvider rows = new RawQueryProvider(app);
		// count(*) returns one row; getCount reads its value, which must be one flow instance
		// under the user's assignment id.
		assertEquals(1, rows.getCount(rows.runRawQuery("select count(*) from flowinstance where case_id = '" + mine + "notebooktutorialassignment'")));
		// Neither flow rows nor context rows may keep the pre-sign-in prefixes.
		assertEquals(0, rows.getCount(rows.runRawQuery("select count(*) from flow where case_id like 'you--%' or response_id like 'flowyou%'")));
		assertEquals(0, rows.getCount(rows.runRawQuery("select count(*) from flowcontextdata where flow_id like 'you--%' or context_id like 'flowyou%'")));
		findTheNote(again);
		// Exactly one owner participant row must exist for the tutorial project under the user's
		// ids.
		assertEquals(1, ParticipantCursorUtil.getInstance().getItems(cr, "participant_serverId='" + mine + "howtoprojectowner'").length);
	}

	@Test
	public void aLaunchWithProjectsAlreadyThereMakesNoTutorial() throws Exception {
		// Providers are created first so insertItem works before the home screen starts.
		ProviderStart.createAll(app);
		Project own = new Project();
		own.setProjectId("p1");
		own.setName("Orchard");
		own.setOwnerId("you");
		own.setStatus("new");
		ProjectCursorUtil.getInstance().insertItem(cr, own);
		HomeMultipane home = HomeTest.startHome().get();
		runStartedServices();
		waitUntil(() -> HomeTest.shown(home) instanceof ProjectListFragment
				&& texts(home.findViewById(R.id.projectListGrid)).contains("Orchard"));
		// An empty selection reads all rows; exactly one means the tutorial was not added next to
		// the existing project.
		assertEquals(1, ProjectCursorUtil.getInstance().getItems(cr, "").length);
	}

	/**
	 * Depth-first, because File.delete fails on a non-empty directory; listFiles returns null for
	 * a plain file or a missing path, which ends the recursion. Delete results are not checked.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteAll(child);
		file.delete();
	}
}
