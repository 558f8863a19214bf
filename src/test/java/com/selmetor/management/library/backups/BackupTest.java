/*
 * Drives the backup services against the stored fixture project p1. backupAfterSave calls
 * makeBackup, runs the queued DataBackupService by hand and expects it to have started
 * TrimBackupsService. One test changes the name, the cover bytes and an answer, then restores and
 * expects the fixture values back. The other makes four backups, runs the trim and expects the
 * oldest row and its file to be gone.
 */
package com.selmetor.management.library.backups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.template.ProjectFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		app = (Application) SelmetorApplication.getContext();
		cr = app.getContentResolver();
		// background inserts (file rows) run at once, as they would have finished on a phone
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ProjectFixture.store();
	}

	/** What a project save does: DataBackupService.makeBackup, then the host runs the started service. */
	private Backup backupAfterSave() {
		// makeBackup only queues the service; its intent is taken from the shadow and handled
		// inline. The trim intent it queues is removed from the queue but not run.
		DataBackupService.makeBackup("p1");
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(DataBackupService.class, started).create().handleIntent();
		assertEquals(TrimBackupsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Sorting by creation time descending puts the newest backup at index 0; no rows would
		// throw ArrayIndexOutOfBoundsException.
		Backup[] backups = BackupCursorUtil.getInstance().getItems(cr, null, "backup_createdOn DESC");
		return backups[0];
	}

	@Test
	public void backupAfterSaveIsRestoredAfterTheProjectChanged() throws Exception {
		Backup backup = backupAfterSave();
		assertTrue(DataBackupService.getBackupCreateFile(backup).exists());
		assertEquals(2, FileObjectCursorUtil.getInstance().getItems(cr,
				BaseCursorUtil.getWhereEqualToString("ownerid", "p1")).length); // cover and its backup copy

		// the project is changed: new name, other cover bytes, an answer changed
		Project p = ProjectCursorUtil.getInstance().getItems(cr, null)[0];
		p.setName("Changed");
		ProjectCursorUtil.getInstance().updateItem(cr, p, BaseCursorUtil.getWhereEqualToString("projects_serverId", "p1"));
		// Writing "other" changes the cover's length, so the length check after restore tells the
		// two versions apart.
		ProjectFixture.write(ProjectFixture.COVER, "other");
		String answerWhere = BaseCursorUtil.getWhereEqualToString("case_id", "aw1");
		FlowContextRow answer = FlowContextCursorUtil.getInstance().getItems(cr, answerWhere)[0];
		answer.setValue("changed");
		FlowContextCursorUtil.getInstance().updateItem(cr, answer, answerWhere);

		Intent restore = new Intent(app, DataBackupService.class);
		restore.putExtra(DataBackupService.KEY_REQUEST_RESTORE, true);
		restore.putExtra(DataBackupService.KEY_RESTORE_POINT, backup.getBackupId());
		Robolectric.buildIntentService(DataBackupService.class, restore).create().handleIntent();

		Project[] projects = ProjectCursorUtil.getInstance().getItems(cr, null);
		assertEquals(1, projects.length);
		assertEquals("Garden", projects[0].getName());
		File cover = new File(SelmetorApplication.getDir(), ProjectFixture.COVER);
		// Length equal to "cover-bytes" means the restore put back the fixture's cover content.
		assertEquals("cover-bytes".length(), cover.length());
		FlowContextRow[] answers = FlowContextCursorUtil.getInstance().getItems(cr, answerWhere);
		assertEquals(1, answers.length);
		assertEquals("value w1", answers[0].getValue());
	}

	@Test
	public void fourthBackupTrimsTheOldest() throws Exception {
		Backup oldest = backupAfterSave();
		for (int i = 0; i < 3; i++) {
			// A short pause keeps the creation times distinct, so the descending sort and the
			// choice of oldest stay defined.
			Thread.sleep(5);
			backupAfterSave();
		}
		assertEquals(4, BackupCursorUtil.getInstance().getItems(cr, null).length);
		// Trim runs only here, since backupAfterSave never handles the queued trim intent; that is
		// why four rows exist first.
		Robolectric.buildIntentService(TrimBackupsService.class, new Intent(app, TrimBackupsService.class)).create().handleIntent();

		Backup[] left = BackupCursorUtil.getInstance().getItems(cr, null);
		assertEquals(3, left.length);
		for (Backup b : left) {
			assertFalse(b.getBackupId().equals(oldest.getBackupId()));
		}
		assertFalse(DataBackupService.getBackupCreateFile(oldest).exists());
	}
}
