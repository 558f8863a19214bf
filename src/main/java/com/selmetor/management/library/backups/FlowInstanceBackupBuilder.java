/*
 * Backs up and restores one flow instance with its context rows and flow tree rows, all matched by
 * the instance id in the case_id column. createBackupComponent sets those rows onto the
 * FlowInstanceData item itself, so they are serialized with it. getChildren returns nothing, which
 * makes a flow instance a leaf of the backup tree. On restore, batchCreateOperations queues
 * deletes of any local instance with that id and its context and tree rows, followed by inserts of
 * the saved instance and rows. clear and setBackupId keep no state.
 */
package com.selmetor.management.library.backups;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.selmetor.engine.framework.android.provider.FlowContextCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowContextProvider;
import com.selmetor.engine.framework.android.provider.FlowInstanceCursorUtil;
import com.selmetor.engine.framework.android.provider.FlowInstanceNodeProvider;
import com.selmetor.engine.framework.android.provider.FlowTreeProvider;
import com.selmetor.engine.framework.android.provider.FlowTreeRowCursorUtil;
import com.selmetor.framework.cloud.SelmetorSerializable;
import com.selmetor.framework.cloud.backup.BackupComponent;
import com.selmetor.framework.engine.dto.FlowContextRow;
import com.selmetor.framework.engine.dto.FlowInstanceData;
import com.selmetor.framework.engine.dto.FlowTreeRow;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.template.BatchOperationsMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlowInstanceBackupBuilder implements IfcBackupBuilder {

	@Override
	public List<SelmetorSerializable> getChildren(SelmetorSerializable item, ContentResolver cr) {
		// An empty list ends DataBackupService's recursion at this item.
		final List<SelmetorSerializable> emptyList = new ArrayList<SelmetorSerializable>(0);
		return emptyList;
	}

	@Override
	public BackupComponent createBackupComponent(SelmetorSerializable item, HashMap<String, String> backupFilePathMap,
			String userId, ContentResolver contentResolver) {
		final BackupComponent component = new BackupComponent();
		final FlowInstanceData flowInstanceData = (FlowInstanceData) item;
		// The component holds the same object that the row arrays are set on below, so they become
		// part of the serialized component.
		component.setItem(flowInstanceData);
		
		final FlowContextCursorUtil flowContextCursorUtil = FlowContextCursorUtil.getInstance();
		final String whereString = BaseCursorUtil.getWhereEqualToString(
				"case_id", flowInstanceData.getInstanceId());
		final FlowContextRow[] contextRows = flowContextCursorUtil.getItems(contentResolver, whereString);
		((FlowInstanceData) item).setFlowContextRows(contextRows);
		
		final FlowTreeRowCursorUtil flowTreeRowCursorUtil = FlowTreeRowCursorUtil.getInstance();
		final String whereString2 = BaseCursorUtil.getWhereEqualToString(
				"case_id", flowInstanceData.getInstanceId());
		final FlowTreeRow[] flowTreeRows = flowTreeRowCursorUtil.getItems(contentResolver, whereString2);
		((FlowInstanceData) item).setFlowTreeList(flowTreeRows);

		return component;
	}

	@Override
	public IfcBackupBuilder clear() {
		// Nothing to reset, because this builder keeps no per-backup state.
		return this;
	}

	@Override
	public IfcBackupBuilder setBackupId(final String backupId) {
		// The backup id is ignored by this builder.
		return this;
	}

	@Override
	public IfcBackupBuilder batchCreateOperations(HashMap<String, String> backupFilePathMap, 
									final BackupComponent backupComponent, 
				BatchOperationsMap batchOperationsMap) {
		final FlowInstanceData flowInstanceData = (FlowInstanceData) backupComponent.getItem();
		final FlowInstanceCursorUtil flowInstanceCursorUtil = FlowInstanceCursorUtil.getInstance();
		final ContentValues flowInstanceValues = flowInstanceCursorUtil.getContentValues(flowInstanceData);
		final String instanceId = flowInstanceData.getInstanceId();
		final String instanceWhereString = BaseCursorUtil.getWhereEqualToString(
				"case_id", instanceId);
		final FlowInstanceData[] currentFlowInstanceDataArray = flowInstanceCursorUtil.getItems(
				SelmetorApplication.getContext().getContentResolver(), instanceWhereString);
		// When the instance already exists locally, its instance, context and tree rows are
		// deleted first, so the inserts queued after them replace those rows instead of
		// duplicating them. Deletes are added to the map before inserts.
		if (currentFlowInstanceDataArray.length > 0) {
			// Delete old
			batchOperationsMap.addDeleteOperation(FlowInstanceNodeProvider.CONTENT_URI, 
					"com.selmetor.engine.framework.android.provider1", instanceWhereString);
			final String contextRowWhereString = BaseCursorUtil.getWhereEqualToString(
					"case_id", instanceId);
			batchOperationsMap.addDeleteOperation(FlowContextProvider.CONTENT_URI,
					"com.selmetor.engine.framework.android.provider2", contextRowWhereString);
			final String flowTreeRowWhereString = BaseCursorUtil.getWhereEqualToString(
					"case_id", instanceId);
			batchOperationsMap.addDeleteOperation(FlowTreeProvider.CONTENT_URI,
					"com.selmetor.engine.framework.android.provider", flowTreeRowWhereString);
			
			// Insert new
			batchOperationsMap.addInsertOperation(FlowInstanceNodeProvider.CONTENT_URI, 
					"com.selmetor.engine.framework.android.provider1", flowInstanceValues);
		} else {
			// With no local instance, only the instance insert is queued here; the row inserts
			// follow below in both cases.
			batchOperationsMap.addInsertOperation(FlowInstanceNodeProvider.CONTENT_URI, 
					"com.selmetor.engine.framework.android.provider1", flowInstanceValues);
		}
		
		final FlowContextCursorUtil flowContextCursorUtil = FlowContextCursorUtil.getInstance();
		final FlowContextRow[] contextRows = flowInstanceData.getFlowContextRows();
		// Each saved context row becomes one insert. For example, an instance saved with three
		// context rows adds three inserts.
		for (FlowContextRow contextRow : contextRows) {
			final ContentValues contextValues = flowContextCursorUtil.getContentValues(contextRow);
			batchOperationsMap.addInsertOperation(FlowContextProvider.CONTENT_URI, 
					"com.selmetor.engine.framework.android.provider2", contextValues);	
		}
		
		// Save FlowTreeRow items to database if they exist
		final FlowTreeRowCursorUtil flowTreeRowCursorUtil = FlowTreeRowCursorUtil.getInstance();
		final FlowTreeRow[] flowTreeRows = flowInstanceData.getFlowTreeList();
		// These FlowTreeProvider inserts are what DataBackupService detects to decide whether to
		// touch its flow-updated marker.
		for (FlowTreeRow currentFlowTreeRow : flowTreeRows) {
			final ContentValues flowTreeRowValues = flowTreeRowCursorUtil.getContentValues(currentFlowTreeRow);
			batchOperationsMap.addInsertOperation(FlowTreeProvider.CONTENT_URI, 
					"com.selmetor.engine.framework.android.provider", flowTreeRowValues);
		}

		return this;
	}

}
