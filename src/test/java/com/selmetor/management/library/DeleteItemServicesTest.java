/*
 * Checks the delete services against the content providers. addProject inserts a project with one
 * work, one assignment and one participant whose ids come from the project id (id-w, id-a, id-pa),
 * so each row can be selected by server id. handle runs one IntentService pass on the test thread.
 * Rows marked marked_for_deletion are kept with status delete, as are their children. Rows marked
 * just_delete are removed together with their child rows and files. Rows with other statuses are
 * left unchanged.
 */
package com.selmetor.management.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteItemServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    @Before
    public void startProviders() throws Exception {
        // Creates the providers before each test so the inserts in addProject find their tables.
        ProviderStart.createAll(context);
    }

    /**
     * The project takes status, while workStatus becomes the work's status and the sync status of
     * its assignment and participant.
     */
    private void addProject(String id, String status, String workStatus) {
        Project p = new Project();
        p.setProjectId(id);
        p.setName(id);
        p.setOwnerId("you");
        p.setStatus(status);
        ProjectCursorUtil.getInstance().insertItem(cr, p);
        Work w = new Work();
        w.setWorkId(id + "-w");
        w.setProjectId(id);
        w.setStatus(workStatus);
        WorkCursorUtil.getInstance().insertItem(cr, w);
        Assignment a = new Assignment();
        a.setAssignmentId(id + "-a");
        a.setWorkId(id + "-w");
        a.setPersonId("you");
        a.setSyncStatus(workStatus);
        AssignmentCursorUtil.getInstance().insertItem(cr, a);
        Participant pa = new Participant();
        pa.setParticipantId(id + "-pa");
        pa.setProjectId(id);
        pa.setPersonId("you");
        pa.setSyncStatus(workStatus);
        ParticipantCursorUtil.getInstance().insertItem(cr, pa);
    }

    private void handle(Class<? extends android.app.IntentService> service) {
        // create and then handleIntent run the service's handler synchronously, so the rows have
        // changed by the time handle returns.
        Robolectric.buildIntentService(service, new Intent(context, service)).create().handleIntent();
    }

    @Test
    public void projectDeleteServiceRemovesOrMarksOnlyTheRowsMarkedForDeletion() throws Exception {
        // Three cases: a synced project marked for deletion, a local-only project set to
        // just_delete with children in status new, and a project left alone.
        addProject("synced", "marked_for_deletion", "synced");
        addProject("local", "just_delete", "new");
        addProject("kept", "synced", "synced");
        // The cover file lies under the app directory at the same relative path as the FileObject
        // row, so the test can check that both the row and the file on disk go.
        File cover = new File(SelmetorApplication.getDir(), "projs/local/pics/c.jpg");
        cover.getParentFile().mkdirs();
        assertTrue(cover.createNewFile());
        FileObject file = new FileObject();
        file.setFileId("c.jpg");
        file.setOwnerId("local");
        // The owner id and the Project owner type link this file to project local.
        file.setOwnerType(Project.class.getCanonicalName());
        file.setRelativeFilePath("projs/local/pics/c.jpg");
        FileObjectCursorUtil.getInstance().insertItem(cr, file);

        handle(ProjectDeleteItemService.class);

        // known to the server: kept with status delete, down to its work, assignments and people
        Project[] projects = ProjectCursorUtil.getInstance().getItems(cr, null, "projects_serverId");
        assertEquals(2, projects.length);
        assertEquals("kept", projects[0].getProjectId());
        assertEquals("synced", projects[0].getStatus());
        assertEquals("synced", projects[1].getProjectId());
        assertEquals("delete", projects[1].getStatus());
        assertEquals("delete", WorkCursorUtil.getInstance().getItems(cr, "work_serverId='synced-w'")[0].getStatus());
        assertEquals("delete", AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='synced-a'")[0].getSyncStatus());
        assertEquals("delete", ParticipantCursorUtil.getInstance().getItems(cr, "participant_serverId='synced-pa'")[0].getSyncStatus());
        // only local: gone with its rows and its cover file
        assertEquals(0, WorkCursorUtil.getInstance().getItems(cr, "work_projectId='local'").length);
        assertEquals(0, AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='local-a'").length);
        assertEquals(0, ParticipantCursorUtil.getInstance().getItems(cr, "participant_projectId='local'").length);
        assertEquals(0, FileObjectCursorUtil.getInstance().getItems(cr, null).length);
        assertFalse(cover.exists());
        // untouched
        assertEquals("synced", WorkCursorUtil.getInstance().getItems(cr, "work_serverId='kept-w'")[0].getStatus());
        assertEquals("synced", AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='kept-a'")[0].getSyncStatus());
    }

    @Test
    public void workAndAssignmentServicesActOnTheirOwnMarks() {
        addProject("p", "synced", "synced");
        // The work of p is set to just_delete in place, using the same server-id selection for the
        // update.
        Work w = WorkCursorUtil.getInstance().getItems(cr, "work_serverId='p-w'")[0];
        w.setStatus("just_delete");
        WorkCursorUtil.getInstance().updateItem(cr, w, "work_serverId='p-w'");
        // This assignment belongs to no work and carries its own mark.
        Assignment loose = new Assignment();
        loose.setAssignmentId("loose");
        loose.setPersonId("you");
        loose.setSyncStatus("marked_for_deletion");
        AssignmentCursorUtil.getInstance().insertItem(cr, loose);

        // The assignment service acts only on assignment marks: loose becomes delete, while p-a
        // stays synced even though its work is marked.
        handle(AssignmentDeleteItemsService.class);
        assertEquals("delete", AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='loose'")[0].getSyncStatus());
        assertEquals("synced", AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='p-a'")[0].getSyncStatus());

        // The work service removes the just_delete work and marks its synced assignment delete,
        // while the project remains.
        handle(WorkDeleteItemService.class);
        assertEquals(0, WorkCursorUtil.getInstance().getItems(cr, null).length);
        // the synced assignment of a removed work is only marked for the server
        assertEquals("delete", AssignmentCursorUtil.getInstance().getItems(cr, "assignments_serverid='p-a'")[0].getSyncStatus());
        assertEquals(1, ProjectCursorUtil.getInstance().getItems(cr, null).length);
    }
}
