/*
 * Checks the assignment list and its detail on a default screen and on a sw600dp screen.
 * storeAssignedWork clears the shared raw-query database, creates provider tables by querying
 * them, inserts one project, work and assignment, and puts the local row ids into the list intent.
 * A shared helper opens the list, waits for the single row and clicks it. Each test then waits on
 * the main looper until the detail text appears.
 */
package com.selmetor.management.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetor.engine.framework.android.provider.FlowInstanceNodeProvider;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.profile.ProfileContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkAbstractActivity;
import com.selmetor.management.library.work.WorkCursorUtil;
import com.selmetor.management.library.work.WorkDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The assignments of work w1 ("Survey" of project "Garden"): bob's assignment is listed and its
 * detail opens, in its own screen on a phone and beside the list on a large screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignmentListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent listIntent;

    @Before
    public void storeAssignedWork() throws Exception {
        // Also run before each test, so the first test in a process starts without a database left
        // open earlier.
        closeSharedDatabase();
        ContentResolver cr = app.getContentResolver();
        // a phone creates every provider (and so its table) at process start; the detail joins these
        cr.query(ProfileContentProvider.CONTENT_URI, null, null, null, null).close();
        cr.query(FlowInstanceNodeProvider.CONTENT_URI, null, null, null, null).close();
        Project project = new Project();
        project.setProjectId("p1");
        project.setName("Garden");
        project.setOwnerId("you");
        project.setStatus("synced");
        // parseId takes the row id from the Uri returned by the insert; these local row ids, not
        // the server ids, go into the intent extras.
        long projectRow = ContentUris.parseId(ProjectCursorUtil.getInstance().insertItem(cr, project));
        Work work = new Work();
        work.setWorkId("w1");
        work.setProjectId("p1");
        work.setName("Survey");
        work.setFlowType("plain");
        work.setStatus("synced");
        work.setCreatedById("you");
        long workRow = ContentUris.parseId(WorkCursorUtil.getInstance().insertItem(cr, work));
        Assignment a = new Assignment();
        a.setAssignmentId("a2");
        a.setWorkId("w1");
        a.setPersonId("bob");
        a.setAssignedById("you");
        a.setStatus("new");
        a.setSyncStatus("synced");
        a.setNotified("yes");
        a.setAssignedOn(new Date());
        a.setLastUpdated(new Date());
        AssignmentCursorUtil.getInstance().insertItem(cr, a);
        listIntent = new Intent(app, AssignmentListActivity.class)
                .putExtra(WorkAbstractActivity.LOCAL_SEL_WORK_ID, workRow)
                .putExtra(WorkAbstractActivity.LOCAL_SEL_PROJ_ID, projectRow);
    }

    /** A new process: the shared raw-query database is opened afresh (and not left to the next test). */
    @After
    public void closeSharedDatabase() throws Exception {
        // The field is static, so set receives a null instance; the next raw query then opens the
        // database again.
        Field db = RawQueryProvider.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds, each advancing the main looper by 20 ms and then sleeping 20 ms of
        // real time so that background loader threads can finish. That is about 20 s of real
        // waiting before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AssignmentListActivity touchBobsAssignment() throws Exception {
        AssignmentListActivity list = Robolectric.buildActivity(AssignmentListActivity.class, listIntent).setup().get();
        final ListView rows = ((ListFragment) list.getFragmentManager().findFragmentById(R.id.assignment_list)).getListView();
        // The list is filled by a loader after setup, and one row is expected because only one
        // assignment was inserted.
        waitUntil(() -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);
        return list;
    }

    @Test
    public void onAPhoneTheDetailOpensInItsOwnScreen() throws Exception {
        AssignmentListActivity list = touchBobsAssignment();
        // On the default screen the click starts WorkDetailActivity, with the assignment id as an
        // extra, instead of showing the detail in place.
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        assertEquals("a2", detailIntent.getStringExtra(AssignmentDetailFragment.ARG_ASSIGN_ITEM_ID));

        // Robolectric records the started intent without launching it, so the detail activity is
        // built from that intent here.
        final WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class, detailIntent).setup().get();
        waitUntil(() -> "bob".equals(text(detail, R.id.assignment_detail_personname)));
        assertEquals("Survey", text(detail, R.id.assignment_detail_workname));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onALargeScreenTheDetailShowsBesideTheList() throws Exception {
        final AssignmentListActivity list = touchBobsAssignment();
        // The detail view is absent until the fragment is added, so the null check comes before
        // reading its text.
        waitUntil(() -> list.findViewById(R.id.assignment_detail_personname) != null
                && "bob".equals(text(list, R.id.assignment_detail_personname)));
        assertEquals("Survey", text(list, R.id.assignment_detail_workname));
        assertEquals("Garden", text(list, R.id.assignment_detail_projectname));
    }
}
