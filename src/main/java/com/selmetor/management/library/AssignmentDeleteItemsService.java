package com.selmetor.management.library;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.text.MessageFormat;

/**
 * Removes or flags assignments whose sync status asks for deletion.
 */
public class AssignmentDeleteItemsService extends IntentService {
	/**
	 * Doubled single quotes are MessageFormat's escape, so the value ends up wrapped in one pair
	 * of quotes in the SQL.
	 */
	private static final String WHERE = "{0} = ''{1}''";
	private static final String WHERE_IN = "{0} IN (''{1}'', ''{2}'')";

	public AssignmentDeleteItemsService() {
		super("DeleteAssignmentService");
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public AssignmentDeleteItemsService(String name) {
		super(name);
	}

	/**
	 * Handles assignments marked for deletion <br />
	 * Assignments that were never sent to the server are deleted from the local db,
	 * the others are flagged for deletion.
	 **/
	@Override
	protected void onHandleIntent(Intent intent) {
		// Selects rows whose sync status is either "marked_for_deletion" or "just_delete".
		String where = MessageFormat.format(WHERE_IN, "assignments_syncstatus",
				"marked_for_deletion", "just_delete");
		
		BaseCursorUtil<Assignment> provider = AssignmentCursorUtil.getInstance();
		ContentResolver resolver = getContentResolver();
		Assignment[] assignments = provider.getItems(resolver, where);
		setDeleteStatus(resolver, provider, assignments, false);

	}

	/**
	 * Records with status "just_delete" or "new" are deleted outright; all others get status
	 * "delete" and are rewritten. overrideSyncState forces deletion of every record.
	 */
	public static void setDeleteStatus(ContentResolver resolver,
			BaseCursorUtil<Assignment> provider,
			Assignment[] assignments, boolean overrideSyncState) {
		for (Assignment assignment : assignments) {
			String syncStatus = assignment.getSyncStatus();
			String where = MessageFormat.format(WHERE, "assignments_serverid",
					assignment.getAssignmentId());

			// True only for "just_delete" or "new"; a null status gives false, so the record is
			// flagged rather than deleted.
			boolean deleteRecord = !"just_delete".equals(syncStatus)
					&& !"new".equals(syncStatus) ? false : true;
			if (overrideSyncState) {
				deleteRecord = true;
			}
			
			if (deleteRecord) {
				resolver.delete(AssignmentContentProvider.CONTENT_URI, where, null);
			} else {
				assignment.setSyncStatus("delete");
				provider.updateItem(resolver, assignment, where);
			}
		}
	}
	
	

}
