package com.selmetor.management.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.net.Uri;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.RawQueryProvider;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.participant.ParticipantContentProvider;
import com.selmetor.management.library.profile.ProfileContentProvider;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StarterProjectsServiceTest {
	private final List<Message> replies = new ArrayList<>();

	private void startAsHost() {
		Intent intent = new Intent(SelmetorApplication.getContext(), StarterProjectsService.class);
		intent.putExtra(StarterProjectsService.KEY_MSGER, new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg);
			}
		}));
		Robolectric.buildIntentService(StarterProjectsService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int tutorials(ContentResolver cr) {
		return ProjectCursorUtil.getInstance().getItems(cr,
				BaseCursorUtil.getWhereEqualToString("projects_serverId", "you--howtoproject")).length;
	}

	@Test
	public void tutorialProjectIsCreatedOnceAndNotWhenProjectsExist() throws Exception {
		// a new process: the shared raw-query database is opened afresh
		Field db = RawQueryProvider.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
		ContentResolver cr = SelmetorApplication.getContext().getContentResolver();
		// a phone creates every provider (and so its table) at process start
		for (Uri uri : new Uri[]{ProfileContentProvider.CONTENT_URI, ProjectContentProvider.CONTENT_URI, ParticipantContentProvider.CONTENT_URI,
				WorkContentProvider.CONTENT_URI, AssignmentContentProvider.CONTENT_URI, FileObjectContentProvider.CONTENT_URI}) {
			cr.query(uri, null, null, null, null).close();
		}
		Project own = new Project();
		own.setProjectId("mine");
		own.setName("Mine");
		own.setOwnerId("you");
		own.setCreatedOn(new Date());
		ProjectCursorUtil.getInstance().insertItem(cr, own);

		startAsHost();
		assertEquals(0, tutorials(cr));
		assertTrue(replies.isEmpty());

		cr.delete(ProjectCursorUtil.getInstance().getDefaultContentUri(), null, null);
		startAsHost();
		assertEquals(1, tutorials(cr));
		assertEquals(1, replies.size());
		File dir = SelmetorApplication.getDir();
		assertTrue(new File(dir, "projs/you--howtoproject/pics/you--howtoproject_cover.png").exists());
		assertTrue(new File(dir, "projs/you--howtoproject/flows/you--notebooktutorial.flow").exists());
		assertFalse(SelmetorApplication.getContext().getSharedPreferences("SelmetorSettings", 0).getBoolean("newInstall", true));

		startAsHost();
		assertEquals(1, tutorials(cr));
	}
}
