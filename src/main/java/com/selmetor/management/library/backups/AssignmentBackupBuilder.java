/*
 * Backs up and restores Assignment records through the IfcBackupBuilder contract. getChildren
 * returns the flow instances linked to an assignment so they can be backed up beneath it.
 * createBackupComponent wraps the assignment unchanged. batchCreateOperations queues an insert or
 * an update depending on whether a local row already holds that assignment. The builder keeps no
 * state, so setBackupId and clear just return this.
 */
package com.selmetor.management.library.backups;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.backup.BackupComponent;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.assignments.AssignmentContentProvider;
import com.selmetor.management.library.assignments.AssignmentCursorUtil;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.template.BatchOperationsMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssignmentBackupBuilder implements IfcBackupBuilder {

	@Override
	public List<SelmetorSerializable> getChildren(
			SelmetorSerializable parent, ContentResolver cntntRslvr) {
		List<SelmetorSerializable> returnList = new ArrayList<SelmetorSerializable>(0);
		// The parent must be an Assignment; any other type throws ClassCastException.
		Assignment as = (Assignment) parent;
		FlowInstanceCursorUtil fiCursor = FlowInstanceCursorUtil.getInstance();
		// Flow instances are matched on "assignment_id", while batchCreateOperations looks up
		// local assignments on "assignments_serverid"; both filter by the same getAssignmentId
		// value.
		String where = BaseCursorUtil.getWhereEqualToString("assignment_id",as.getAssignmentId());
		FlowInstanceData[] fis = fiCursor.getItems(cntntRslvr, where);
		// Each FlowInstanceData is added unchanged, in the order getItems returns it.
		for (FlowInstanceData fi : fis)
			returnList.add(fi);
		return returnList;
	}

	@Override
	public BackupComponent createBackupComponent(
			SelmetorSerializable serializeable, HashMap<String, String> templateMap, String batchId,
			ContentResolver cntntRslvr) {
		BackupComponent comp = new BackupComponent();
		// templateMap, batchId and the resolver go unused, so the component holds only the
		// assignment itself.
		Assignment as = (Assignment) serializeable;
		comp.setItem(as);
		return comp;
	}

	@Override
	public IfcBackupBuilder setBackupId(String backupId) {
		// No need to set backupId for assignment for now
		return this;
	}

	@Override
	public IfcBackupBuilder clear() {
		// Nothing to clear
		return this;
	}

	@Override
	public IfcBackupBuilder batchCreateOperations(
			HashMap<String, String> userTemplateIdMap,
			BackupComponent backupComponent, BatchOperationsMap tco) {
		Assignment as = (Assignment) backupComponent.getItem();
		String where = BaseCursorUtil.getWhereEqualToString("assignments_serverid", as.getAssignmentId());
		BaseCursorUtil<Assignment> asCursor = AssignmentCursorUtil.getInstance();
		// The existence check queries the provider now, not the operations already queued in tco.
		Assignment[] asArray = asCursor.getItems(SelmetorApplication.getContext().getContentResolver(), where);
		ContentValues assignCV = asCursor.getContentValues(as);
		// If a row already carries this server id, its values are overwritten through the same
		// where clause; if none does, a new row is inserted. A second restore therefore updates
		// the row instead of adding another.
		if (asArray.length>0) {
			tco.addUpdateOperation(AssignmentContentProvider.CONTENT_URI, 
					"com.selmetor.management.providers.assignments", assignCV, where);
		} else {
			tco.addInsertOperation(AssignmentContentProvider.CONTENT_URI, 
					"com.selmetor.management.providers.assignments", assignCV);
		}
		return this;
	}

}
