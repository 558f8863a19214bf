package com.selmetor.management.library.msg;

import static com.selmetor.management.library.PeopleTestSupport.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selmetor.framework.cloud.msg.Message;
import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.participant.ParticipantActivity;
import com.selmetor.management.library.participant.ParticipantCreatorUtil;
import com.selmetor.management.library.participant.ParticipantInviteActivity;
import com.selmetor.management.library.profile.ProfileCursorUtil;
import com.selmetor.management.library.profile.ProfileEditorActivity;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleShotTmpTest {
    Application app = RuntimeEnvironment.getApplication();
    ContentResolver cr = app.getContentResolver();

    void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/people/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shots() throws Exception {
        ProviderStart.createAll(app);
        Project p = new Project(); p.setProjectId("p1"); p.setName("Garden"); p.setOwnerId("you"); ProjectCursorUtil.getInstance().insertItem(cr, p);
        Work w = new Work(); w.setWorkId("w1"); w.setProjectId("p1"); w.setName("Water the plants"); w.setStatus("new"); WorkCursorUtil.getInstance().insertItem(cr, w);
        Work w2 = new Work(); w2.setWorkId("w2"); w2.setProjectId("p1"); w2.setName("Weekly log"); w2.setStatus("new"); WorkCursorUtil.getInstance().insertItem(cr, w2);
        Profile bob = new Profile(); bob.setPersonId("bob@example.org"); bob.setName("Bob Stone"); ProfileCursorUtil.getInstance().insertItem(cr, bob);
        Message m = new Message(); m.setMessageId("m1"); m.setSender("bob@example.org"); m.setRecipientIds(new String[]{"you"}); m.setType("PLAIN/TEXT"); m.setState("unread"); m.setBody("Welcome to the garden project! Please water the plants on Monday."); m.setDateSent(new Date(System.currentTimeMillis()-7200000)); MessageCursorUtil.getInstance().insertItem(cr, m);
        Message m2 = new Message(); m2.setMessageId("m2"); m2.setSender("you"); m2.setRecipientIds(new String[]{"bob@example.org"}); m2.setType("PLAIN/TEXT"); m2.setState("read"); m2.setBody("Thanks, will do."); MessageCursorUtil.getInstance().insertItem(cr, m2);
        Activity ml = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        waitUntil(() -> ((android.widget.ListView) ml.findViewById(com.selmetor.management.library.R.id.message_list)).getChildCount() == 2);
        shot(ml, "messages");
        Activity inv = Robolectric.buildActivity(ParticipantInviteActivity.class, new Intent(app, ParticipantInviteActivity.class).putExtra("participant_projectId", "p1").putExtra("projectTitle", "Garden")).setup().get();
        waitUntil(() -> ((android.widget.GridLayout) inv.findViewById(com.selmetor.management.library.R.id.participants_invite_assign_sel_list)).getChildCount() == 2);
        shot(inv, "invite");
        com.selmetor.framework.cloud.project.Participant bp = ParticipantCreatorUtil.createParticipant(cr, "p1", "bob@example.org", "joined", "full");
        Activity pa = Robolectric.buildActivity(ParticipantActivity.class, new Intent(app, ParticipantActivity.class).putExtra("participantId", bp.getParticipantId()).putExtra("projectName", "p1")).setup().get();
        waitUntil(() -> pa.findViewById(com.selmetor.management.library.R.id.participant_edit_radioGroup).getVisibility() == View.VISIBLE);
        shot(pa, "participant");
        Activity pe = Robolectric.buildActivity(ProfileEditorActivity.class, new Intent(app, ProfileEditorActivity.class).putExtra("profile_name", "Ann Lee")).setup().get();
        waitUntil(() -> true);
        shot(pe, "profile_editor");
    }
}
