/*
 * Robolectric tests of the project page as reached from the home screen. Each test stores project
 * p1 "Garden" through storeProject, starts home with HomeTest.startHome, and opens the page by
 * clicking the first card in the project grid. Page content loads asynchronously, so checks poll
 * with waitUntil. Work that the screens hand to IntentServices is run by runStartedServices, which
 * drains the recorded service intents. Helpers page, card and title find fragment views by type
 * and cards by text, and fail with an AssertionError when nothing matches.
 */
package com.selmetor.management.library.project;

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
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.engine.framework.android.service.AndroidFlowConfigFactory;
import com.selmetor.management.library.HomeMultipane;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.flow.FlowActivity;
import com.selmetor.management.library.HomeTest;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.msg.MessageCursorUtil;
import com.selmetor.management.library.participant.ParticipantCreatorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.participant.ParticipantListFragment;
import com.selmetor.management.library.profile.ProfileCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;
import com.selmetor.management.library.work.WorkListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/**
 * The project page as the home screen opens it: its pages, edit, delete with undo, and quitting a
 * shared project.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectPageTest {

	/**
	 * The app is taken from SelmetorApplication's context and cast to Application, so
	 * shadowOf(app) sees the services it starts.
	 */
	private final Application app = (Application) SelmetorApplication.getContext();
	private final ContentResolver cr = app.getContentResolver();

	/**
	 * The signed-in user's address, used for the account, the participant rows and the works'
	 * creator.
	 */
	private static final String ME = "me@example.org";

	/** The app's process starts with its providers before a test stores its rows. */
	@Before
	public void startProviders() throws Exception {
		ProviderStart.createAll(app);
	}

	/** Project p1 "Garden" of owner (the signed-in user ME or another person), a flow, a notebook and Bob. */
	private void storeProject(String owner, String myRights) {
		// Adds an account named ME of the app's account type before any row is written.
		shadowOf(AccountManager.get(app)).addAccount(new Account(ME, "com.selmetor.management.library"));
		Project p = new Project();
		p.setProjectId("p1");
		p.setName("Garden");
		p.setOwnerId(owner);
		p.setStatus("new");
		p.setCreatedOn(new Date());
		p.setLastUpdate(new Date());
		ProjectCursorUtil.getInstance().insertItem(cr, p);
		ParticipantCreatorUtil.createParticipant(cr, "p1", ME, "joined", myRights);
		// If another person owns p1, that owner also gets a joined row with full rights. Otherwise
		// ME's row with myRights is the only admin row. Bob always joins with "user".
		if (!ME.equals(owner)) ParticipantCreatorUtil.createParticipant(cr, "p1", owner, "joined", "full");
		ParticipantCreatorUtil.createParticipant(cr, "p1", "bob@example.org", "joined", "user");
		Profile bob = new Profile();
		bob.setPersonId("bob@example.org");
		bob.setName("Bob");
		ProfileCursorUtil.getInstance().insertItem(cr, bob);
		work("w1", "Watering", "plain");
		work("w2", "Diary", "notes");
	}

	private void work(String id, String name, String type) {
		Work w = new Work();
		w.setWorkId(id);
		w.setProjectId("p1");
		w.setName(name);
		w.setFlowType(type);
		w.setStatus("new");
		// Every work is created by ME.
		w.setCreatedById(ME);
		w.setLastUpdate(new Date());
		WorkCursorUtil.getInstance().insertItem(cr, w);
	}

	private Project stored() {
		Project[] p = ProjectCursorUtil.getInstance().getItems(cr, BaseCursorUtil.getWhereEqualToString("projects_serverId", "p1"));
		// null when p1 is gone, which the delete and quit tests assert.
		return p.length == 0 ? null : p[0];
	}

	/** Home lists the project; its card opens the project page. */
	private ActivityController<ProjectActivity> openFromHome(HomeMultipane home) throws Exception {
		// Waits until the grid exists and lists "Garden", then clicks child 0. A test that stores
		// a second project gives it last-update time 0 while Garden's is now.
		waitUntil(() -> home.findViewById(R.id.projectListGrid) != null
				&& texts(home.findViewById(R.id.projectListGrid)).contains("Garden"));
		((GridLayout) home.findViewById(R.id.projectListGrid)).getChildAt(0).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ProjectActivity.class.getName(), intent.getComponent().getClassName());
		// Returns the controller rather than the activity, so a test can drive the lifecycle
		// later.
		return Robolectric.buildActivity(ProjectActivity.class, intent).setup();
	}

	private static View page(ProjectActivity pa, Class<?> type) {
		// Returns the view of the first fragment of the given type among those the page's fragment
		// manager holds.
		for (Fragment f : pa.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f.getView();
		}
		throw new AssertionError("no page " + type);
	}

	private static View card(GridLayout grid, String text) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (texts(grid.getChildAt(i)).contains(text)) return grid.getChildAt(i);
		}
		throw new AssertionError("no card " + text);
	}

	private static String title(ProjectActivity pa) {
		return ((TextView) page(pa, ProjectDetailsFragment.class).findViewById(R.id.project_title_bar)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		Intent intent;
		// Pops recorded intents until none remain, so services started while another is handled
		// are picked up too. Intents for classes that are not IntentServices are taken off the
		// queue without running.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
			}
		}
	}

	@Test
	public void projectPageShowsItsWorksAndParticipantsAndEditsItsName() throws Exception {
		storeProject(ME, "full");
		HomeMultipane home = HomeTest.startHome().get();
		ProjectActivity pa = openFromHome(home).get();

		// The title, both works and Bob must all be shown before the checks go on.
		waitUntil(() -> "Garden".equals(title(pa))
				&& texts(page(pa, WorkListFragment.class)).containsAll(java.util.Arrays.asList("Watering", "Diary"))
				&& texts(page(pa, ParticipantListFragment.class)).contains("Bob"));
		// The pager starts on page index 1.
		assertEquals(1, pa.mViewPager.getCurrentItem());

		shadowOf(pa).clickMenuItem(R.id.project_edit);
		Intent editIntent = shadowOf(pa).getNextStartedActivity();
		assertEquals(ProjectEditorTabbedActivity.class.getName(), editIntent.getComponent().getClassName());
		ProjectEditorTabbedActivity editor = Robolectric.buildActivity(ProjectEditorTabbedActivity.class, editIntent)
				.setup().get();
		TextView name = (TextView) editor.findViewById(R.id.editProjectName);
		assertEquals("Garden", name.getText().toString());
		name.setText("Kitchen garden");
		// Done saves the new name. The page reloads its title, and an empty where still finds
		// exactly one project, so the row was updated rather than added.
		editor.findViewById(R.id.project_editor_button_done).performClick();

		waitUntil(() -> "Kitchen garden".equals(title(pa)));
		assertEquals(1, ProjectCursorUtil.getInstance().getItems(cr, "").length);
	}

	@Test
	public void deleteIsUndoneThenDoneForGood() throws Exception {
		storeProject(ME, "full");
		Project other = new Project();
		other.setProjectId("p2");
		other.setName("Orchard");
		other.setOwnerId(ME);
		other.setStatus("synced");
		other.setLastUpdate(new Date(0));
		ProjectCursorUtil.getInstance().insertItem(cr, other);
		HomeMultipane home = HomeTest.startHome().get();
		ActivityController<ProjectActivity> controller = openFromHome(home);
		ProjectActivity pa = controller.get();
		// The undo bar is looked up once, before any delete, and then polled for visibility.
		View undoBar = pa.findViewById(R.id.item_deletion_undo_ref);
		waitUntil(() -> "Garden".equals(title(pa)));

		shadowOf(pa).clickMenuItem(R.id.project_delete);
		waitUntil(() -> undoBar.getVisibility() == View.VISIBLE);
		// The first delete only marks p1 "just_delete" and shows the undo bar. Undo restores
		// status "new".
		assertEquals("just_delete", stored().getStatus());
		pa.findViewById(R.id.item_row_undo_icon).performClick();
		waitUntil(() -> undoBar.getVisibility() == View.GONE);
		assertEquals("new", stored().getStatus());

		shadowOf(pa).clickMenuItem(R.id.project_delete);
		waitUntil(() -> undoBar.getVisibility() == View.VISIBLE);
		// The second delete is left pending while the activity is finished and destroyed.
		// runStartedServices then runs the services that started, and afterwards p1 is gone.
		pa.finish();
		controller.pause().stop().destroy();
		runStartedServices();

		assertEquals(null, stored());
		// Home reloads without Garden, while Orchard stays.
		waitUntil(() -> !texts(home.findViewById(R.id.projectListGrid)).contains("Garden"));
		assertTrue(texts(home.findViewById(R.id.projectListGrid)).contains("Orchard"));
	}

	@Test
	public void aWorkDeletedOnItsOverviewLeavesTheWorksPage() throws Exception {
		storeProject(ME, "full");
		HomeMultipane home = HomeTest.startHome().get();
		ProjectActivity pa = openFromHome(home).get();
		GridLayout works = page(pa, WorkListFragment.class).findViewById(R.id.workItemsGrid);
		waitUntil(() -> texts(works).containsAll(java.util.Arrays.asList("Watering", "Diary")));

		// The card's options button opens the work's overview in FlowActivity.
		card(works, "Watering").findViewById(R.id.work_row_options).performClick();
		Intent overview = shadowOf(pa).getNextStartedActivity();
		assertEquals(FlowActivity.class.getName(), overview.getComponent().getClassName());
		Robolectric.buildActivity(FlowActivity.class, overview).setup().get().findViewById(R.id.flow_delete_button).performClick();

		// With Watering deleted, the works page counts one flow and lists only Diary.
		waitUntil(() -> "1 flow".equals(((TextView) page(pa, WorkListFragment.class)
				.findViewById(R.id.work_list_flow_title_stat)).getText().toString()));
		assertFalse(texts(works).contains("Watering"));
		assertTrue(texts(works).contains("Diary"));
	}

	@Test
	public void participantDeleteAndUndoReloadThePeoplePage() throws Exception {
		storeProject(ME, "full");
		HomeMultipane home = HomeTest.startHome().get();
		ProjectActivity pa = openFromHome(home).get();
		GridLayout people = page(pa, ParticipantListFragment.class).findViewById(R.id.participantlist_gridView);
		waitUntil(() -> texts(people).contains("Bob"));
		View bob = card(people, "Bob");
		// The undo bar belongs to Bob's card and is looked up before the delete click.
		View undoBar = bob.findViewById(R.id.participant_row_deletion_undo);

		bob.findViewById(R.id.participant_row_delete).performClick();
		waitUntil(() -> undoBar.getVisibility() == View.VISIBLE);
		// the undo is written on a pool thread; as on a phone, an exception there ends the app
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// An array, so the handler lambda can store the throwable it receives.
		Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			bob.findViewById(R.id.participant_row_undo_icon).performClick();
			waitUntil(() -> undoBar.getVisibility() == View.GONE);
		} finally {
			// The previous handler is restored even when the wait fails, so later tests keep it.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Any exception the handler caught fails the test, with that exception as the cause.
		if (crash[0] != null) throw new AssertionError("the app crashed", crash[0]);
	}

	@Test
	public void quittingASharedProjectRemovesItAndTellsTheAdmins() throws Exception {
		// Ann owns p1 with full rights. ME joined with user rights, so quitting applies rather
		// than deleting.
		storeProject("ann@example.org", "user");
		HomeMultipane home = HomeTest.startHome().get();
		ProjectActivity pa = openFromHome(home).get();
		waitUntil(() -> "Garden".equals(title(pa)));

		shadowOf(pa).clickMenuItem(R.id.project_quit);
		// Running the main looper commits the dialog fragment, so it can be found by its tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ProjectQuitConfirmation dialog = (ProjectQuitConfirmation) pa.getSupportFragmentManager().findFragmentByTag("quitProject");
		((TextView) dialog.getView().findViewById(R.id.proj_quit_txt_note)).setText("Moving away, thanks all");
		dialog.getView().findViewById(R.id.proj_quit_btn_confirm).performClick();
		// Confirming finishes the page. The started services then remove the project and write the
		// note.
		assertTrue(pa.isFinishing());
		runStartedServices();

		assertEquals(null, stored());
		Participant[] mine = ParticipantCursorUtil.getInstance().getItems(cr,
				BaseCursorUtil.getWhereEqualToString("participant_personId", ME));
		// ME's participant row is kept, marked "delete" for sync.
		assertEquals("delete", mine[0].getSyncStatus());
		Message[] notes = MessageCursorUtil.getInstance().getItems(cr, "");
		assertEquals(1, notes.length);
		// Ann, the only other participant with full rights, is the only recipient. Bob, with user
		// rights, gets nothing.
		assertEquals("ann@example.org", notes[0].getRecipientIds()[0]);
		assertEquals("Moving away, thanks all", notes[0].getBody());
	}

	@Test
	public void newNotebookFromTheWorkPageMakesTheWorkItsSelfAssignmentAndFlowFile() throws Exception {
		storeProject(ME, "full");
		HomeMultipane home = HomeTest.startHome().get();
		ProjectActivity pa = openFromHome(home).get();
		View works = page(pa, WorkListFragment.class);
		waitUntil(() -> texts(works).contains("Diary"));

		works.findViewById(R.id.project_fab_addnotebook).performClick();
		// Running the main looper commits the new-notebook dialog before it is looked up by tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View dialog = pa.getSupportFragmentManager().findFragmentByTag("newNotebook").getView();
		((TextView) dialog.findViewById(R.id.notebook_new_editText)).setText("Seed log");
		dialog.findViewById(R.id.notebook_new_continue).performClick();

		waitUntil(() -> texts(page(pa, WorkListFragment.class)).contains("Seed log"));
		// The new work is found by name. Its server id is generated, so it is read from the row.
		Work made = WorkCursorUtil.getInstance().getItems(cr, BaseCursorUtil.getWhereEqualToString("work_name", "Seed log"))[0];
		assertEquals("notes", made.getFlowType());
		assertEquals("p1", made.getProjectId());
		// the flow file is written last, after the self-assignment
		waitUntil(() -> AndroidFlowConfigFactory.getFlowFile("p1", made.getWorkId()).isFile());
		// Exactly one assignment of the new work exists, and it belongs to ME.
		Assignment[] mine = AssignmentCursorUtil.getInstance().getItems(cr,
				BaseCursorUtil.getWhereEqualToString("assignments_workid", made.getWorkId()));
		assertEquals(1, mine.length);
		assertEquals(ME, mine[0].getPersonId());
	}
}
