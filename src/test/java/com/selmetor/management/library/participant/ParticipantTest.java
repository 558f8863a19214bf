/*
 * Robolectric tests of inviting participants to a project and changing their rights. setUp
 * recreates the providers and calls PeopleTestSupport.goOffline before every test. Helpers store a
 * project and open the invite or participant screen, returning only once it has loaded. The invite
 * test follows the addresses from the text field, through the send button, to the started
 * InviteAssignIntentService, which it runs by hand before reading back participants, messages and
 * assignments. The rights test checks that the radio group writes a new value at once and hides
 * when the current user holds only user rights.
 */
package com.selmetor.management.library.participant;

import static com.selmetor.management.library.PeopleTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridLayout;
import android.widget.RadioGroup;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.InviteAssignIntentService;
import com.selmetor.management.library.PeopleTestSupport;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.msg.MessageCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ParticipantTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        ProviderStart.createAll(app);
        PeopleTestSupport.goOffline(app);
    }

    /**
     * Stores project id named "Garden" with status new. The owner is varied by the tests: "you"
     * for the invite tests, another address for the rights test.
     */
    private void addProject(String id, String owner) {
        Project p = new Project();
        p.setProjectId(id);
        p.setName("Garden");
        p.setOwnerId(owner);
        p.setStatus("new");
        ProjectCursorUtil.getInstance().insertItem(cr, p);
    }

    /**
     * Opens the invite screen for p1 and waits until the assignment selection list holds one
     * entry, so the project's data has loaded before the test types anything.
     */
    private ParticipantInviteActivity startInvite() throws Exception {
        Intent intent = new Intent(app, ParticipantInviteActivity.class)
                .putExtra("participant_projectId", "p1").putExtra("projectTitle", "Garden");
        final ParticipantInviteActivity activity =
                Robolectric.buildActivity(ParticipantInviteActivity.class, intent).setup().get();
        waitUntil(() -> ((GridLayout) activity.findViewById(R.id.participants_invite_assign_sel_list))
                .getChildCount() == 1);
        return activity;
    }

    @Test
    public void invitingTwoAddressesWritesParticipantsMessagesAndAssignments() throws Exception {
        // "you" owns p1, and w1 is its only work, so each invitee receives one assignment.
        addProject("p1", "you");
        Work work = new Work();
        work.setWorkId("w1");
        work.setProjectId("p1");
        work.setName("Water the plants");
        work.setStatus("new");
        WorkCursorUtil.getInstance().insertItem(cr, work);

        final ParticipantInviteActivity activity = startInvite();
        AutoCompleteTextView to = activity.findViewById(R.id.participants_invite_to_textedit);
        to.setText("ann@example.com");
        // IME_ACTION_NEXT moves the typed address into the email grid, which the wait below
        // checks.
        to.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        waitUntil(() -> ((GridLayout) activity.findViewById(R.id.participants_invite_email_id_grid))
                .getChildCount() == 1);
        // Two more addresses are left in the field, comma separated. Send must take them together
        // with the one already in the grid, giving three invitees.
        to.setText("bob@example.org, cy@example.net");
        activity.findViewById(R.id.participants_invite_send_button).performClick();

        // The activity only starts the service. Robolectric records the intent instead of running
        // it, so the test runs it itself with handleIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InviteAssignIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(InviteAssignIntentService.class, started).create().handleIntent();

        // There is one participant per address, each invited with full rights and sync status new.
        Participant[] participants = ParticipantCursorUtil.getInstance().getItems(cr, "participant_projectId='p1'");
        assertEquals(3, participants.length);
        for (Participant p : participants) {
            assertEquals("invited", p.getStatus());
            assertEquals("full", p.getRights());
            assertEquals("new", p.getSyncStatus());
        }
        // A null where reads all messages. Each invitee gets one unread INVITE from "you", so
        // there are three.
        Message[] messages = MessageCursorUtil.getInstance().getItems(cr, null);
        assertEquals(3, messages.length);
        for (Message m : messages) {
            assertEquals("INVITE", m.getType());
            assertEquals("you", m.getSender());
            assertEquals("unread", m.getState());
        }
        // Each invitee also gets an assignment of w1, assigned by "you", not yet notified, with
        // sync status new.
        Assignment[] assignments = AssignmentCursorUtil.getInstance().getItems(cr, "assignments_workid='w1'");
        assertEquals(3, assignments.length);
        for (Assignment a : assignments) {
            assertEquals("you", a.getAssignedById());
            assertEquals("no", a.getNotified());
            assertEquals("new", a.getSyncStatus());
        }
    }

    @Test
    public void invitationRefusesNoAddressAndAMalformedOne() throws Exception {
        addProject("p1", "you");
        // No projectTitle extra is passed here. Only the project id is needed for the checks on
        // addresses.
        ParticipantInviteActivity activity = Robolectric.buildActivity(ParticipantInviteActivity.class,
                new Intent(app, ParticipantInviteActivity.class).putExtra("participant_projectId", "p1")).setup().get();
        AutoCompleteTextView to = activity.findViewById(R.id.participants_invite_to_textedit);
        // Sending with an empty field sets this error text on the field.
        activity.findViewById(R.id.participants_invite_send_button).performClick();
        assertEquals("You need to add participants.", String.valueOf(to.getError()));

        // "ann@example" is refused as soon as it is entered, which leaves an error on the field.
        to.setText("ann@example");
        to.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertNotNull(to.getError());
        // The error is cleared so that the assert after the next click shows that send sets it
        // again for the address still in the field.
        to.setError(null);
        activity.findViewById(R.id.participants_invite_send_button).performClick();

        assertNotNull(to.getError());
        // A refused send keeps the screen open and starts no service.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Opens the participant screen for participantId in p1, waits until the project label reads
     * "Garden", and returns the rights radio group.
     */
    private RadioGroup openParticipant(String participantId) throws Exception {
        Intent intent = new Intent(app, ParticipantActivity.class)
                .putExtra(ParticipantActivity.KEY_PARTICIPANT_ID, participantId)
                .putExtra(ParticipantActivity.KEY_PROJECT_ID, "p1");
        final ParticipantActivity activity = Robolectric.buildActivity(ParticipantActivity.class, intent).setup().get();
        waitUntil(() -> "Garden".contentEquals(
                ((android.widget.TextView) activity.findViewById(R.id.participant_edit_projectLabel)).getText()));
        return activity.findViewById(R.id.participant_edit_radioGroup);
    }

    @Test
    public void adminChangesRightsAndPlainUserCannot() throws Exception {
        // Someone else owns p1, so the rights of "you" come only from its own participant row,
        // created here with full rights.
        addProject("p1", "owner@example.com");
        ParticipantCreatorUtil.createParticipant(cr, "p1", "you", "joined", "full");
        final Participant bob = ParticipantCreatorUtil.createParticipant(cr, "p1", "bob@example.org", "joined", "full");

        // the rights check and the row update run at once instead of on a pool thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RadioGroup rights = openParticipant(bob.getParticipantId());
        assertEquals(View.VISIBLE, rights.getVisibility());
        // Bob was stored with "full" rights, which the screen shows as the Shared option.
        assertEquals(R.id.participant_edit_radioOption_Shared, rights.getCheckedRadioButtonId());
        // Checking Simple writes rights "user" to Bob's row straight away and marks it "update".
        rights.check(R.id.participant_edit_radioOption_Simple);
        final String where = "participant_serverId='" + bob.getParticipantId() + "'";
        assertEquals("user", ParticipantCursorUtil.getInstance().getItems(cr, where)[0].getRights());
        assertEquals("update", ParticipantCursorUtil.getInstance().getItems(cr, where)[0].getSyncStatus());

        // once "you" holds only user rights, the switch is hidden
        Participant me = ParticipantCreatorUtil.findParticipant(cr, "p1", "you");
        // The current user's own row is downgraded to "user" and stored again.
        me.setRights("user");
        ParticipantCursorUtil.getInstance().updateItem(cr, me, "participant_personId='you'");
        // A fresh screen rereads the rights. The group is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, openParticipant(bob.getParticipantId()).getVisibility());
    }
}
