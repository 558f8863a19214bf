/*
 * Decides what the current user may do with a Work. Editing needs admin rights on the work's
 * project, which means owning the project or being a participant whose rights are "full". Deleting
 * on the system is left to the work's creator, and deleting locally or creating children is
 * refused.
 */
package com.selmetor.management.library.work;

import android.content.ContentResolver;
import android.content.Context;

import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.IPermissions;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;

public class WorkPermissions implements IPermissions<Work> {
	
	/**
	 * Reads the user id from settings, then asks the local providers for the project by its server
	 * id and for this user's participant row in that project. Only the first match of each query
	 * is checked, and a missing project or participant gives false.
	 */
	public static boolean hasAdminRights(final Work item){
		final Context context = SelmetorApplication.getContext();
		final String currentUserId = ApplicationSettings.getCurrentUserId(context);
		
		ContentResolver cr = context.getContentResolver();
		ProjectCursorUtil cursorUtil = ProjectCursorUtil.getInstance();
		String projectId = item.getProjectId();
		
		String projWhere = BaseCursorUtil.getWhereEqualToString("projects_serverId", projectId);
		
		Project[] projectsArray = cursorUtil.getItems(cr, projWhere);
	
		
		if(projectsArray.length == 0) return false;
		final Project proj = projectsArray[0];
		
		boolean isOwner = proj.getOwnerId().equals(currentUserId);		
		if(isOwner) return true;
		
		BaseCursorUtil<Participant> util = ParticipantCursorUtil.getInstance();		
		String where = BaseCursorUtil.getWhereEqualToAndString("participant_projectId", projectId, "participant_personId", currentUserId);
		Participant[] items = util.getItems(cr,where);
		if(items.length == 0) return false;
		
		Participant p = items[0];
		String rights = p.getRights();
		// Putting the constant first means a null rights value gives false instead of throwing.
		boolean equals = "full".equals(rights);
		return equals;
	}
	
	@Override
	public boolean canDeleteLocally(Work item, String currentUserId) {
		return false;
	}

	@Override
	public boolean canDeleteOnSystem(Work item, String currentUserId) {
		return isOwner(item, currentUserId);
	}

	@Override
	public boolean canEdit(Work item, String currentUserId) {
		return hasAdminRights(item);
	}
	
	@Override
	public boolean canCreateChild(Work parent, Class<R> klassOfObject,
			String currentUserId) {
		return false;
	}

	/**
	 * A work with no creator id has no owner, so deleting it on the system is refused.
	 */
	private boolean isOwner(final Work item, final String currentUserId){
		String ownerId = item.getCreatedById();
		return (ownerId == null)?false:(ownerId.equals(currentUserId));		
	}
}
