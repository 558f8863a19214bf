/*
 * Decides what the current user may do with a project. Local deletion is always allowed, while
 * server deletion, editing and creating children require the user id to equal the project's owner
 * id. hasAdminRights checks a server project id against local data: the owner qualifies at once;
 * otherwise the user's participant row for that project must carry "full" rights.
 */
package com.selmetor.management.library.project;

import android.content.ContentResolver;
import android.content.Context;

import com.selmetor.framework.cloud.project.Participant;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.IPermissions;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.participant.ParticipantCursorUtil;

public class ProjectPermissions implements IPermissions<Project>{

	@Override
	public boolean canDeleteLocally(Project item, String currentUser){
		return true;
	}

	@Override
	public boolean canDeleteOnSystem(Project item, String currentUser){
		return isOwner(item, currentUser);
	}

	@Override
	public boolean canEdit(Project item, String currentUser){
		return isOwner(item, currentUser);
	}

	@Override
	public boolean canCreateChild(Project parent, Class<R> klassOfObject, String currentUser){
		return isOwner(parent, currentUser);
	}

	/**
	 * A null project gives false; currentUser is the receiver of equals, so a null owner id also
	 * gives false, but currentUser itself must not be null.
	 */
	private boolean isOwner(Project parent, String currentUser){
		if(parent == null)
			return false;

		String ownerId = parent.getOwnerId();
		return currentUser.equals(ownerId);
	}

	/**
	 * User and context come from the application; only the first matching project and the first
	 * matching participant row are consulted, and no local project with that server id gives
	 * false.
	 */
	public static boolean hasAdminRights(String projectId){

		Context context = SelmetorApplication.getContext();
		String currentUser = ApplicationSettings.getCurrentUserId(context);

		ContentResolver cr = context.getContentResolver();
		ProjectCursorUtil projectUtil = ProjectCursorUtil.getInstance();
		String projWhere = BaseCursorUtil.getWhereEqualToString("projects_serverId", projectId);
		Project[] projects = projectUtil.getItems(cr, projWhere);
		if(projects.length == 0) return false;

		boolean isOwner = projects[0].getOwnerId().equals(currentUser);
		if(isOwner)
			return true;
		else{
			//They may not be the owner, but do they have rights?
			BaseCursorUtil<Participant> partUtil = ParticipantCursorUtil.getInstance();
			String where = BaseCursorUtil.getWhereEqualToAndString("participant_projectId", projectId, "participant_personId", currentUser);
			Participant[] items = partUtil.getItems(cr, where);
			if(items.length == 0) return false;

			Participant participant = items[0];
			String rights = participant.getRights();
			// Comparing from the literal makes a null rights value count as false.
			return "full".equals(rights);
		}
	}
}
