package com.selmetor.management.library;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;

import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.work.WorkContentProvider;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.text.MessageFormat;

/**
 * IntentService called to delete Work.
 */
public class WorkDeleteItemService extends IntentService {

	private static final String WHERE = "{0} = ''{1}''";
	private static final String WHERE_IN = "{0} IN (''{1}'', ''{2}'')";
	private static final String SERVICE_NAME = "DeleteWorkService";

	/**
	 * Create an IntentService
	 */
	public WorkDeleteItemService() {
		super(SERVICE_NAME);
	}

	/**
	 * @param name
	 */
	public WorkDeleteItemService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		//Get out list of work items that are marked for deletion or just_delete.
		String where = MessageFormat.format(WHERE_IN,
			"work_status",
			"marked_for_deletion",
			"just_delete");

		WorkCursorUtil util = WorkCursorUtil.getInstance();
		ContentResolver contentResolver = getContentResolver();
		Work[] workItems = util.getItems(contentResolver, where);

		// false means only rows with status just_delete or new are removed; the rest are marked.
		setDeleteStatus(util, workItems, contentResolver, false);
	}

	/**
	 * Removes a row when it is forced, just_delete or new; otherwise it sets status "delete".
	 * Either way, its Assignments are then processed with the same flag. Their lookup uses the id
	 * read before the row was removed.
	 */
	public static void setDeleteStatus(WorkCursorUtil util, Work[] workItems, ContentResolver contentResolver, boolean overrideJustDelete) {
		String workItemId;
		String where;

		for (Work workItem : workItems) {

			workItemId = workItem.getWorkId();
			where = MessageFormat.format(WHERE, "work_serverId", workItemId);
			//unless forced, or the record is new or just_delete, we just mark the record
			String status = workItem.getStatus();
			boolean deleteRecord = overrideJustDelete || "just_delete".equals(status) || "new".equals(status);

			if (deleteRecord) {
				contentResolver.delete(WorkContentProvider.CONTENT_URI, where, null);
			} else { //only mark it as deleted
				// Unlike deleteProject, the status is changed only on the marking path.
				workItem.setStatus("delete");
				util.updateItem(contentResolver, workItem, where);
			}

			//Finally mark the Assignments for deletion.
			//Get out list of Assignments associated with this deleted work item.
			where = MessageFormat.format(WHERE, "assignments_workid", workItemId);
			BaseCursorUtil<Assignment> assignmentUtil = AssignmentCursorUtil.getInstance();
			Assignment[] assignments = assignmentUtil.getItems(contentResolver, where);
			AssignmentDeleteItemsService.setDeleteStatus(contentResolver, assignmentUtil, assignments, overrideJustDelete);			
			
		}
	}
}
