/*
 * Runs on the IntentService worker thread to save one flow instance and then ask a backup service
 * to back up the project that instance belongs to. The intent must carry non-empty instance, flow
 * and assignment ids. Otherwise nothing is saved and no backup is requested. After the save, the
 * flow id is matched against the work_serverId column of the stored Work records to find the
 * project id that the backup request carries.
 */
package com.selmetor.engine.framework.android.provider;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.work.WorkCursorUtil;

public class FlowPersistIntentService extends IntentService {
    public static final String KEY_MSGR = "Messenger";
    private static final String FLOW_PERSISTENCE = "FlowPersistence";
    public static final String KEY_INSTANCE_ID = "instanceId";
    public static final String KEY_FLOW_ID = "flowId";
    public static final String KEY_ASSIGNMENT_ID = "assignmentId";


    /**
     * The name passed to super names the worker thread.
     */
    public FlowPersistIntentService() {
        super(FLOW_PERSISTENCE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        String instanceId = extras.getString(KEY_INSTANCE_ID);
        String flowId = extras.getString(KEY_FLOW_ID);
        String assignmentId = extras.getString(KEY_ASSIGNMENT_ID);

        // All three ids must be present and non-empty before either step runs. For example, a
        // missing assignmentId skips both the save and the backup request.
        if (instanceId != null && !instanceId.isEmpty() && flowId != null && !flowId.isEmpty()
                && assignmentId != null && !assignmentId.isEmpty()) {
            FlowPersistenceImpl.requestSaveInstance(flowId, instanceId, assignmentId);

            String where = BaseCursorUtil.getWhereEqualToString("work_serverId", flowId);
            Work[] works = WorkCursorUtil.getInstance().getItems(
                    SelmetorApplication.getContext().getContentResolver(), where);
            // If no Work matches the flow id, no backup is requested. If several match, only the
            // first one's project id is sent.
            if (works.length > 0) {
                //There should only be one work in this collection unless the db is corrupt
                Intent backupIntent = new Intent();
                backupIntent.setAction("com.selmetor.backups.RequestBackup");
                // Setting the package limits the action to services in that package.
                backupIntent.setPackage("com.selmetor.management.library");
                backupIntent.putExtra("com.selmetor.management.library.backups.ProjectId",works[0].getProjectId());
                // Check if it exists or not
                List services = getPackageManager().queryIntentServices(backupIntent, 64);
                if (services != null) {
                    startService(backupIntent);
                }

            }
        }

    }

}
