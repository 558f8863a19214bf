/*
 * Robolectric tests of the data layer without screens. Rows are written through the cursor utils
 * and read back either through them or through loaders whose loadInBackground runs on the test
 * thread. Further resolver calls check how the providers match URIs. These tests do not call
 * ProviderStart, and each test writes the tables it reads before querying them.
 */
package com.selmetor.management.library.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.TopLevelData;
import com.selmetor.management.library.TopLevelDataLoader;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.msg.MessageContentProvider;
import com.selmetor.management.library.msg.MessageCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.participant.ParticipantsLoader;
import com.selmetor.management.library.profile.ProfileCursorUtil;
import com.selmetor.management.library.work.WorkArrayDataLoader;
import com.selmetor.management.library.work.WorkContentProvider;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The data layer through the app's own cursor utils, loaders and the providers the manifest
 * registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    private Project project(String serverId, String status) {
        Project p = new Project();
        p.setProjectId(serverId);
        p.setName("Garden " + serverId);
        p.setOwnerId("ann@example.org");
        p.setStatus(status);
        p.setCreatedOn(new Date());
        p.setLastUpdate(new Date());
        ProjectCursorUtil.getInstance().insertItem(cr, p);
        return p;
    }

    @Test
    public void projectWithWorkParticipantAndProfileIsReadBack() {
        project("p1", "new");
        Work work = new Work();
        work.setWorkId("w1");
        work.setProjectId("p1");
        work.setName("Watering");
        work.setStatus("new");
        work.setFlowType("journal");
        // A fixed epoch time, so the round trip through the provider can be compared exactly.
        work.setDueOn(new Date(1700000000000L));
        Uri workUri = WorkCursorUtil.getInstance().insertItem(cr, work);
        // insertItem returns the new row's URI, and the provider reports the single-item MIME type
        // for it.
        assertEquals("vnd.android.cursor.item/vnd.paad.work", cr.getType(workUri));

        Profile profile = new Profile();
        profile.setPersonId("bob@example.org");
        profile.setName("Bob");
        ProfileCursorUtil.getInstance().insertItem(cr, profile);
        Participant participant = new Participant();
        participant.setParticipantId("pa1");
        participant.setPersonId("bob@example.org");
        participant.setProjectId("p1");
        participant.setStatus("joined");
        participant.setRights("full");
        ParticipantCursorUtil.getInstance().insertItem(cr, participant);

        // Called directly, without a LoaderManager, so the result is ready at once.
        Project[] projects = new ProjectArrayDataLoader(context).loadInBackground();
        assertEquals(1, projects.length);
        assertEquals("Garden p1", projects[0].getName());

        WorkArrayDataLoader workLoader = new WorkArrayDataLoader(context);
        // Builds the where clause work_projectId equal to "p1".
        workLoader.setWhere(BaseCursorUtil.getWhereEqualToString("work_projectId", "p1"));
        Work[] works = workLoader.loadInBackground();
        assertEquals(1, works.length);
        assertEquals("Watering", works[0].getName());
        assertEquals("journal", works[0].getFlowType());
        assertEquals(1700000000000L, works[0].getDueOn().getTime());

        // touchObject flags a synced work for upload and keeps a new one new
        works[0].setStatus("synced");
        // The synced status is stored first, so touchObject finds a synced row to flag.
        WorkCursorUtil.getInstance().updateItem(cr, works[0], "work_serverId='w1'");
        WorkCursorUtil.getInstance().touchObject(cr, "w1");
        assertEquals("update", WorkCursorUtil.getInstance().getItems(cr, "work_serverId='w1'")[0].getStatus());

        // the participant comes back joined with its profile
        Participant[] participants = new ParticipantsLoader(context).loadInBackground();
        assertEquals(1, participants.length);
        assertEquals("full", participants[0].getRights());
        assertEquals("Bob", participants[0].getProfile().getName());
    }

    @Test
    public void homeDataLeavesOutDeletedProjectsAndCountsUnreadMessages() {
        context.getSharedPreferences("SelmetorSettings", Context.MODE_PRIVATE).edit()
                .putLong("lastFeaturedSync", new Date().getTime()).commit();
        project("keep", "synced");
        // A project with status "delete" must be left out of the home data.
        project("gone", "delete");
        Message fromOther = new Message();
        fromOther.setMessageId("m1");
        fromOther.setSender("bob@example.org");
        fromOther.setRecipientIds(new String[] {"you"});
        fromOther.setState("unread");
        // Unread, from someone else, to "you": this one counts.
        MessageCursorUtil.getInstance().insertItem(cr, fromOther);
        Message own = new Message();
        own.setMessageId("m2");
        own.setSender("you");
        own.setState("unread");
        // Unread but sent by "you": not counted, so the count is "1".
        MessageCursorUtil.getInstance().insertItem(cr, own);

        TopLevelData data = new TopLevelDataLoader(context).loadInBackground();
        assertEquals(1, data.getProjects().length);
        assertEquals("keep", data.getProjects()[0].getProjectId());
        assertEquals("1", data.getMessageCount());

        // Reading m1 back checks that its sender and recipient survive the round trip.
        Message read = MessageCursorUtil.getInstance().getItems(cr, "message_severId='m1'")[0];
        assertEquals("bob@example.org", read.getSender());
        assertEquals("you", read.getRecipientIds()[0]);
    }

    @Test
    public void providersRefuseUnknownUris() {
        // A known authority with an unknown path makes getType throw IllegalArgumentException,
        // with a message that begins "Unsupported URI".
        Uri unknown = Uri.parse("content://" + WorkContentProvider.AUTHORITY + "/elsewhere");
        try {
            cr.getType(unknown);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unsupported URI"));
        }
        try {
            // update on an unmatched path throws as well.
            cr.update(Uri.parse("content://" + MessageContentProvider.AUTHORITY + "/other"),
                    new ContentValues(), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // "projects/x" has a non-numeric row part, so delete does not match it.
            cr.delete(Uri.parse("content://" + ProjectContentProvider.AUTHORITY + "/projects/x"), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // a single-row URI reaches only its own row
        project("a", "new");
        project("b", "new");
        Project b = ProjectCursorUtil.getInstance().getItems(cr, "projects_serverId='b'")[0];
        // b's row id from getId() is appended to CONTENT_URI. The delete reports 1 and leaves only
        // project a.
        assertEquals(1, cr.delete(Uri.withAppendedPath(ProjectContentProvider.CONTENT_URI, String.valueOf(b.getId())), null, null));
        assertEquals(1, ProjectCursorUtil.getInstance().getItems(cr, null).length);
    }
}
