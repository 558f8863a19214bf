/*
 * Checks the notification service that runs after a sync. A work row, a profile and two
 * assignments are stored first. A run before the project row exists posts nothing. A run after it
 * posts exactly one notification, for the assignment given to "you" by someone else, and marks
 * that row notified. The assignment that "you" handed out stays unnotified. Each run builds the
 * IntentService through Robolectric and handles its intent synchronously.
 */
package com.selmetor.management.library.assignments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.profile.ProfileCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssignmentUpdateNotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Every assignment uses work w1 and starts as unnotified, new and synced, so any later change
     * to the notified or sync status comes from the service.
     */
    private void addAssignment(String id, String person, String assignedBy) {
        Assignment a = new Assignment();
        a.setAssignmentId(id);
        a.setPersonId(person);
        a.setWorkId("w1");
        a.setAssignedById(assignedBy);
        a.setNotified("no");
        a.setStatus("new");
        a.setSyncStatus("synced");
        AssignmentCursorUtil.getInstance().insertItem(cr, a);
    }

    @Test
    public void afterASyncAnAssignmentFromSomeoneElsePostsOneNotificationAndIsMarkedNotified() throws Exception {
        ProviderStart.createAll(app);
        Work work = new Work();
        work.setWorkId("w1");
        work.setProjectId("p1");
        work.setName("Water the plants");
        WorkCursorUtil.getInstance().insertItem(cr, work);
        Profile bob = new Profile();
        bob.setPersonId("bob@example.org");
        bob.setName("Bob Stone");
        ProfileCursorUtil.getInstance().insertItem(cr, bob);
        addAssignment("a1", "you", "bob@example.org");
        // Roles reversed: this one is assigned by "you", and after both runs its notified flag
        // must still be "no".
        addAssignment("a2", "bob@example.org", "you");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the big-cookie sync starts this service after each sync; before the project row has
        // arrived it posts nothing and leaves the assignment for the next run
        Robolectric.buildIntentService(AssignmentUpdateNotifications.class,
                new Intent(app, AssignmentUpdateNotifications.class)).create().handleIntent();
        // size counts the notifications posted so far through the shadow manager.
        assertEquals(0, shadowOf(nm).size());
        assertEquals("no", AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='a1'")[0].getNotified());

        Project project = new Project();
        project.setProjectId("p1");
        project.setName("Garden");
        project.setOwnerId("bob@example.org");
        ProjectCursorUtil.getInstance().insertItem(cr, project);
        Robolectric.buildIntentService(AssignmentUpdateNotifications.class,
                new Intent(app, AssignmentUpdateNotifications.class)).create().handleIntent();

        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title is built from the work name. The text joins the assigner's profile name with
        // the project name, so it relies on both the profile and the project rows.
        assertEquals("New work: Water the plants", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Stone assigned it to you in Garden", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Assignment notified = AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='a1'")[0];
        assertEquals("yes", notified.getNotified());
        // Alongside the flag, the row's sync status moves from "synced" to "update".
        assertEquals("update", notified.getSyncStatus());
        assertEquals("no", AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='a2'")[0].getNotified());
    }
}
