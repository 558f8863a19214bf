/*
 * Project-specific sync adapter: NewResourceThreadedSyncAdapter runs the sync and calls these
 * methods to read and write projects in ProjectContentProvider. Local rows are picked by the
 * projects_status column ('new', 'update', 'delete'). Server results are matched to local rows by
 * projects_serverId, then inserted or updated. Status updates keep a pending local deletion, and
 * synced projects still carrying the placeholder owner receive the real owner id.
 */
package com.selmetor.management.library.project;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.NewResourceThreadedSyncAdapter;
import com.selmetor.management.library.ProjectDeleteItemService;

import java.text.MessageFormat;

public class SyncProjectAdapter extends NewResourceThreadedSyncAdapter<Project> {
	private static final String WHERE_UPDATE = "projects_status='update'";

	public SyncProjectAdapter(Context applicationContext, boolean autoInitialize) {
		super(applicationContext, autoInitialize);
	}

	@Override
	public String getRemoteSyncResourcesUrl(String lastSync) {
		return null;
	}

	@Override
	public Class<Project[]> getResponseType() {
		return Project[].class;
	}

	@Override
	public void claimResources(Project[] newProjects, String ownerId) {
		ContentResolver contentResolver = getContext().getContentResolver();
		ProjectCursorUtil projectCursorUtil = ProjectCursorUtil.getInstance();
		for (Project project : newProjects) {
			// Projects created before an owner was known carry the placeholder owner "you"
			boolean newOwner = project.getOwnerId().equals("you");
			if (newOwner) {
				project.setOwnerId(ownerId);
				// Each changed project is written back by its local row id.
				projectCursorUtil.updateItem(contentResolver, project, "_id=" + project.getId());
			}
		}
	}

	@Override
	public Project[] getLocalDirtyResources() {
		return getLocalProjects(WHERE_UPDATE);
	}

	/**
	 * The cursor is closed after extraction; extractArrayFromCursor receives it even when the
	 * query returned null.
	 */
	private Project[] getLocalProjects(String whereSelection) {
		ContentResolver contentResolver = getContext().getContentResolver();
		Cursor projCursor = contentResolver.query(ProjectContentProvider.CONTENT_URI, null, whereSelection, null, null);
		Project[] projects = ProjectCursorUtil.getInstance().extractArrayFromCursor(projCursor);
		if (projCursor != null){
			projCursor.close();
		}

		return projects;
	}

	private static final String WHERE_NEW = "projects_status='new'";

	@Override
	public Project[] getLocalNewResources() {
		return getLocalProjects(WHERE_NEW);
	}

	@Override
	public void updateOrInsertResource(Project project, ContentResolver contentResolver) {
		ContentValues contentValues = ProjectCursorUtil.getInstance().getContentValues(project);
		String projectId = project.getProjectId();
		// Projects without a server id are skipped. Single quotes are doubled for the SQL literal,
		// so id a'b becomes 'a''b'. Whether a row matches decides insert versus update.
		if (!TextUtils.isEmpty(projectId)) {
			String where = "projects_serverId='" + projectId.replace("'", "''") + "'";
			Cursor query = contentResolver.query(ProjectContentProvider.CONTENT_URI, null, where, null, null);
			if (query.getCount() < 1) {
				contentResolver.insert(ProjectContentProvider.CONTENT_URI, contentValues);
			} else {
				contentResolver.update(ProjectContentProvider.CONTENT_URI, contentValues, where, null);
			}
			if (query != null){
				query.close();
			}
		}
	}

	@Override
	public void updateResourceStatusInDb(Project project, String resourceStatus, ContentResolver contentResolver) {
		ProjectCursorUtil projectCursorUtil = ProjectCursorUtil.getInstance();
		// String.valueOf turns a null project id into "null", so the where clause is still built.
		String where = "projects_serverId='" + String.valueOf(project.getProjectId()).replace("'", "''") + "'";
		// If the local row is already marked_for_deletion, that status is kept instead of
		// resourceStatus, so a sync result never revives a project the user marked for deletion.
		boolean shouldBeDeletedLocally = isMarkedToBeDeleted(contentResolver, projectCursorUtil, where);
		project.setStatus( shouldBeDeletedLocally ? "marked_for_deletion" : resourceStatus);
		ContentValues contentValues = projectCursorUtil.getContentValues(project);

		contentResolver.update(ProjectContentProvider.CONTENT_URI, contentValues, where, null);
	}

	private boolean isMarkedToBeDeleted(ContentResolver contentResolver, ProjectCursorUtil projectCursorUtil, String where) {
		Project[] localProjects = projectCursorUtil.getItems(contentResolver, where);
		boolean shouldBeDeletedLocally = false;
		if (localProjects.length > 0) {
			Project localProject = localProjects[0];
			// Only the first row with that server id is checked; no row means false.
			shouldBeDeletedLocally = localProject.getStatus().equals("marked_for_deletion");
		}
		return shouldBeDeletedLocally;
	}

	@Override
	public String getResourceId(Project resource) {
		return resource.getProjectId();
	}

	@Override
	public String getResourcesUrl() {
		return null;
	}

	@Override
	public String[] getDeletedResourcesId(){
		// Server ids of the rows whose status is 'delete', gathered through getArrayOfIDs.
		final Project[] deletedResources = getDeletedResources();
		return getArrayOfIDs(deletedResources);
	}

	@Override
	public Project[] getDeletedResources() {
		final Cursor cursor = getCursorResourceMarkedForDeletion(ProjectContentProvider.CONTENT_URI, "projects_status='delete'");
		Project[] del = ProjectCursorUtil.getInstance().extractArrayFromCursor(cursor);
		if (cursor != null){
			cursor.close();
		}
		return del;
	}

	@Override
	public void removeResource(String id, ContentResolver contentResolver) {
		ProjectCursorUtil projectCursorUtil = ProjectCursorUtil.getInstance();
		// In a MessageFormat pattern, '' is a literal quote, so this yields projects_serverId='42'
		// for id 42, with quotes inside the id doubled.
		String where = MessageFormat.format("{0}=''{1}''", "projects_serverId", String.valueOf(id).replace("'", "''"));
		Project[] localProjects = projectCursorUtil.getItems(contentResolver, where);
		// Unknown ids are ignored; otherwise every matching row gets its delete status through
		// ProjectDeleteItemService.
		if(localProjects.length == 0) return;
		ProjectDeleteItemService.setDeleteStatus(projectCursorUtil, localProjects, contentResolver, true);
	}

}
