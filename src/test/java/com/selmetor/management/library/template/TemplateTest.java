/*
 * Tests a project's round trip through a template: TemplateMarshall builds a template from project
 * p1 stored by ProjectFixture, and TemplateUnmarshall creates a new project from that template.
 * run builds the intent these services read and handles it synchronously, so each call's writes
 * are finished when it returns. The first test checks the copy's rows and files directly. The
 * second reaches the same services through the home screen's templates list and then discards the
 * template there.
 */
package com.selmetor.management.library.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Template;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.HomeMultipane;
import com.selmetor.management.library.HomeTest;
import com.selmetor.management.library.R;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.project.ProjectListFragment;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

	/**
	 * The ids go in as a string ArrayList under KEY_RESOURCE_IDS and the action under
	 * KEY_ACTION_TYPE; the service is created and its handleIntent runs on the calling thread.
	 */
	static void run(Class<? extends AbsTemplateConstruction> service, String action, String... ids) {
		Intent intent = new Intent(SelmetorApplication.getContext(), service);
		intent.putStringArrayListExtra(AbsTemplateConstruction.KEY_RESOURCE_IDS, new ArrayList<>(Arrays.asList(ids)));
		intent.putExtra(AbsTemplateConstruction.KEY_ACTION_TYPE, action);
		Robolectric.buildIntentService(service, intent).create().handleIntent();
	}

	@Test
	public void projectSavedAsTemplateIsUsedForANewProject() throws Exception {
		// background inserts (file rows) run at once, as they would have finished on a phone
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ProjectFixture.store();
		ContentResolver cr = SelmetorApplication.getContext().getContentResolver();

		run(TemplateMarshall.class, TemplateMarshall.ACTION_CREATE_TEMPLATE, "p1");
		Template[] templates = TemplateCursorUtil.getInstance().getItems(cr, null);
		// Marshalling p1 yields exactly one template, named after the project.
		assertEquals(1, templates.length);
		assertEquals("Garden", templates[0].getName());
		assertTrue(templates[0].getLastUpdate() != null);

		run(TemplateUnmarshall.class, AbsTemplateConstruction.ACTION_TEMPLATE_USED, templates[0].getTemplateId());
		// Selecting projects whose server id is not "p1" leaves out the original, so only the copy
		// remains.
		Project[] copies = ProjectCursorUtil.getInstance().getItems(cr,
				BaseCursorUtil.getWhereNotEqualToString("projects_serverId", "p1"));
		assertEquals(1, copies.length);
		Project copy = copies[0];
		assertEquals("Garden", copy.getName());
		File dir = SelmetorApplication.getDir();
		// The copy gets its own cover file: a different path, present on disk and recorded by
		// exactly one file row.
		assertNotEquals(ProjectFixture.COVER, copy.getCoverImageFilePath());
		assertTrue(new File(dir, copy.getCoverImageFilePath()).exists());
		assertEquals(1, FileObjectCursorUtil.getInstance().getItems(cr,
				BaseCursorUtil.getWhereEqualToString("filepath", copy.getCoverImageFilePath())).length);

		// Ordered by work_name, so the copy of w1 comes first; the names carry over unchanged.
		Work[] works = WorkCursorUtil.getInstance().getItems(cr,
				BaseCursorUtil.getWhereEqualToString("work_projectId", copy.getProjectId()), "work_name");
		assertEquals(2, works.length);
		assertEquals("Work w1", works[0].getName());
		assertEquals("Work w2", works[1].getName());
		for (Work w : works) {
			// Each copied work has its flow file under the copy's project directory, named by the
			// copy's work id, and one file row with that file id.
			assertTrue(new File(dir, "projs/" + copy.getProjectId() + "/flows/" + w.getWorkId() + ".flow").exists());
			assertEquals(1, FileObjectCursorUtil.getInstance().getItems(cr,
					BaseCursorUtil.getWhereEqualToString("fileid", w.getWorkId() + ".flow")).length);
			// The stored run carries over: one instance whose quex id is the copied work's id, and
			// one context row whose case id is that instance's id.
			FlowInstanceData[] instances = FlowInstanceCursorUtil.getInstance().getItems(cr,
					BaseCursorUtil.getWhereEqualToString("quex_id", w.getWorkId()));
			assertEquals(1, instances.length);
			assertEquals(1, FlowContextCursorUtil.getInstance().getItems(cr,
					BaseCursorUtil.getWhereEqualToString("case_id", instances[0].getInstanceId())).length);
		}
	}

	/** Picks the drawer's templates entry; the grid once it lists the template with its USE action. */
	private static View templatesPage(HomeMultipane home) throws Exception {
		// Opens the drawer's templates entry and closes the sliding pane, then waits until the
		// templates list shows the "Garden" template with a visible use action.
		HomeTest.pick(home, R.id.navbar_templates);
		HomeTest.slide(home.findViewById(R.id.home_SlidingPane), false);
		HomeTest.waitUntil(() -> HomeTest.shown(home) instanceof TemplateListFragment
				&& HomeTest.texts(home.findViewById(R.id.templateListGrid)).contains("Garden")
				&& home.findViewById(R.id.card_content_action1).isShown());
		// Returns the grid; callers look up the card's buttons inside it.
		return home.findViewById(R.id.templateListGrid);
	}

	@Test
	public void templatesListUsesATemplateForAProjectAndDiscardsAnOwnTemplate() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // as in the test above
		ProjectFixture.store();
		// The template exists before the home screen starts, so the templates list can show it.
		run(TemplateMarshall.class, TemplateMarshall.ACTION_CREATE_TEMPLATE, "p1");
		ContentResolver cr = SelmetorApplication.getContext().getContentResolver();
		HomeMultipane home = HomeTest.startHome().get();
		HomeTest.waitUntil(() -> HomeTest.shown(home) instanceof ProjectListFragment);

		templatesPage(home).findViewById(R.id.card_content_action1).performClick();
		// Other services may be queued before the unmarshalling one; they are skipped until its
		// intent comes up, and that intent is handled exactly as the screen built it.
		Intent use = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!TemplateUnmarshall.class.getName().equals(use.getComponent().getClassName())) {
			use = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		Robolectric.buildIntentService(TemplateUnmarshall.class, use).create().handleIntent();
		// The original project plus its copy.
		assertEquals(2, ProjectCursorUtil.getInstance().getItems(cr, null).length);
		HomeTest.waitUntil(() -> HomeTest.shown(home) instanceof ProjectListFragment);

		View card = templatesPage(home);
		// Discarding first shows the undo bar and leaves the row in place; the deletion itself
		// happens in the delete service.
		card.findViewById(R.id.card_content_discard).performClick();
		HomeTest.waitUntil(() -> card.findViewById(R.id.card_row_deletion_undo).isShown());
		// the home screen starts the delete service at its next start
		Robolectric.buildIntentService(TemplateDeleteItemService.class).create().handleIntent();
		// Once the delete service has run, the home container no longer shows "Garden" and the
		// template table is empty.
		HomeTest.waitUntil(() -> !HomeTest.texts(home.findViewById(R.id.home_container)).contains("Garden"));
		assertEquals(0, TemplateCursorUtil.getInstance().getItems(cr, null).length);
	}
}
