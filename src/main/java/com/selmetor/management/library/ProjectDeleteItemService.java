/*
 * Finds projects whose status is marked_for_deletion or just_delete and, for each one, deletes or
 * marks its row. It then cascades by project id to its Work items, their assignments and its
 * participants, and finally removes its file rows and the files on disk. The static methods are
 * public so other code can run the same cascade directly. overrideJustDelete, passed unchanged to
 * every level, forces hard deletes throughout, while onHandleIntent passes false.
 */
package com.selmetor.management.library;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;

import com.selmetor.framework.cloud.file.FileObject;
import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.file.FileObjectContentProvider;
import com.selmetor.management.library.file.FileObjectCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.project.ProjectContentProvider;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class ProjectDeleteItemService extends IntentService {

	/**
	 * MessageFormat needs the doubled '' to emit one literal quote, so the value ends up wrapped
	 * in single quotes.
	 */
	private static final String WHERE = "{0} = ''{1}''";
	/**
	 * Example: ("projects_status", "marked_for_deletion", "just_delete") gives projects_status IN
	 * ('marked_for_deletion', 'just_delete').
	 */
	private static final String WHERE_IN = "{0} IN (''{1}'', ''{2}'')";
	private static final String PROJECT_SERVICE = "DeleteProjectService";

	/**
	 * Create an IntentService
	 */
	public ProjectDeleteItemService() {
		// IntentService uses this name for its worker thread.
		super(PROJECT_SERVICE);
	}

	/**
	 * @param name
	 */
	public ProjectDeleteItemService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		//Get out list of projects that are marked for deletion or just_delete.
		String where = MessageFormat.format(WHERE_IN,
			"projects_status",
			"marked_for_deletion",
			"just_delete");

		ProjectCursorUtil util = ProjectCursorUtil.getInstance();
		ContentResolver contentResolver = getContentResolver();
		Project[] projects = util.getItems(contentResolver, where);
		// With false, only rows whose status is just_delete or new are removed; the rest stay with
		// status delete.
		setDeleteStatus(util, projects, contentResolver, false);
	}

	public static void setDeleteStatus(ProjectCursorUtil util, Project[] projects, ContentResolver contentResolver, boolean overrideJustDelete) {

		String projectid ;

		//Loop through our "to be deleted projects".
        for (Project project : projects) {
            //Delete/mark the project, its nested Work and Participants, then remove its files.
            projectid = deleteProject(util, contentResolver, project,
                    overrideJustDelete);
            // The children are queried by the id returned from deleteProject, not through the
            // project row, so they are still found after that row is gone.
            deleteWork(contentResolver, projectid, overrideJustDelete);
            deleteParticipants(contentResolver, projectid,overrideJustDelete);
            deleteFiles(contentResolver, projectid);
        }

	}

	public static void deleteFiles(ContentResolver resolver, String projectid) {
		// Example: for id p1 the selection is ownertype='<Project canonical name>' AND
		// ownerid='p1'.
		String selection = MessageFormat.format("{0}=''{1}'' AND {2}=''{3}''",
				"ownertype",
				Project.class.getCanonicalName(),
				"ownerid",
				projectid
		);

		FileObjectCursorUtil util = FileObjectCursorUtil.getInstance();
		FileObject[] files = util.getItems(resolver, selection);
		File rootDir = SelmetorApplication.getDir();
		for (FileObject f : files) {
			String filename = f.getRelativeFilePath();
			if(TextUtils.isEmpty(filename)) continue;

			File parFile = new File(rootDir, filename);
			// A path that resolves outside the root, such as ../x, is skipped. A delete that fails
			// is ignored.
			if(!isWithinDir(rootDir, parFile)) continue;
			parFile.delete();
		}
		// The file rows are removed with the same selection, whether or not their files were
		// deleted or skipped.
		resolver.delete(FileObjectContentProvider.CONTENT_URI, selection, null);
	}

	private static boolean isWithinDir(File baseDir, File file) {
		try {
			// With a null base, the empty path resolves to the process working directory.
			File base = baseDir != null ? baseDir : new File("");
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The appended separator stops a sibling such as /data/app2/x from matching the base
			// /data/app.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			// Any path that cannot be resolved counts as outside, so its file is kept.
			return false;
		}
	}

	public static String deleteProject(ProjectCursorUtil util, ContentResolver contentResolver, Project project,
			boolean overrideJustDelete) {
		String status = project.getStatus();
		//unless forced, or the record is new or just_delete, we just mark the record
		boolean deleteRecord = overrideJustDelete || "just_delete".equals(status) || "new".equals(status);

		// The object's status changes even when the row is then deleted; only the update branch
		// writes it back.
		project.setStatus("delete");

		String projectid = project.getProjectId();
		String where = MessageFormat.format(WHERE, "projects_serverId", projectid);

		// Example: status marked_for_deletion with override false updates the row to delete, while
		// status new removes the row.
		if(deleteRecord){
			contentResolver.delete(ProjectContentProvider.CONTENT_URI, where, null);
		} else { //only mark it as deleted
			util.updateItem(contentResolver, project, where);
		}
		return projectid;
	}

	/**
		We mark participants for deletion when the project is marked for deletion

	 */
	public static void deleteParticipants(ContentResolver resolver, String projectid, boolean overrideJustDelete) {
		BaseCursorUtil<Participant> util = ParticipantCursorUtil.getInstance();
		String where = MessageFormat.format(WHERE, "participant_projectId", projectid);
		Participant[] participants = util.getItems(resolver, where);

		// Participants get the same override flag, so a forced project delete also hard-deletes
		// them.
		ParticipantDeleteItemService.setDeleteStatus(util, participants, resolver, overrideJustDelete);
	}

	/**
		We mark Work for deletion when the project is marked for deletion

	 */
	public static void deleteWork(ContentResolver contentResolver, String projectid, boolean overrideJustDelete) {

		//Get out list of work items associated with this deleted project.
		String where = MessageFormat.format(WHERE, "work_projectId", projectid);
		WorkCursorUtil util = WorkCursorUtil.getInstance();
		Work[] workItems = util.getItems(contentResolver, where);

		// WorkDeleteItemService also cascades to each work item's assignments with this flag.
		WorkDeleteItemService.setDeleteStatus(util, workItems, contentResolver, overrideJustDelete);
	}
}
