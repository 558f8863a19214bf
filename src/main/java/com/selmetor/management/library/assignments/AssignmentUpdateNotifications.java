/*
 * Background intent service that posts a system notification for each unnotified assignment made
 * by someone other than the current user. For each such assignment it looks up the work, the
 * assigner's profile and the project in local storage, then posts a notification that opens the
 * project screen. Only when that succeeds is the assignment marked notified and set for an update
 * sync. Notifications and their pending intents are keyed by the hash of the project server id, so
 * a newer notification for the same project replaces the earlier one.
 */
package com.selmetor.management.library.assignments;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Assignment;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.R;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.profile.ProfileCursorUtil;
import com.selmetor.management.library.profile.SyncProfileAdapter;
import com.selmetor.management.library.project.ProjectActivity;
import com.selmetor.management.library.project.ProjectCursorUtil;
import com.selmetor.management.library.work.WorkActivity;
import com.selmetor.management.library.work.WorkCursorUtil;

import java.text.MessageFormat;

public class AssignmentUpdateNotifications extends IntentService {

    private static final String ASSIGNMENT_NOTIFIER = "AssignmentNotifier";

    public AssignmentUpdateNotifications() {
        super(ASSIGNMENT_NOTIFIER);
    }

    public AssignmentUpdateNotifications(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Context context = getApplicationContext();
        String currentUserId = ApplicationSettings.getCurrentUserId(context);
        BaseCursorUtil<Assignment> assignmentCursorUtil = AssignmentCursorUtil.getInstance();
        // With current user u1, the clause reads assignments_assignedby!='u1' AND
        // assignments_notified = 'no'.
        Assignment[] assignments = assignmentCursorUtil.getItems(getContentResolver(),
                MessageFormat.format("{0}!=''{1}'' AND {2} = ''{3}''",
                        "assignments_assignedby", escapeSql(currentUserId),
                        "assignments_notified", "no"));

        ContentResolver resolver;

        if (assignments.length != 0) {
            resolver = context.getContentResolver();
            for (Assignment a : assignments) {
                // An assignment whose work or project row is not yet stored locally is left
                // unmarked so that it is retried later.
                if (this.createNotificationItem(a)) {
                    this.markNotified(assignmentCursorUtil, resolver, a);
                }
            }
        }

    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal.
     */
    private static String escapeSql(String value) {
        // Null passes through, and MessageFormat prints it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    public void markNotified(BaseCursorUtil<Assignment> assignmentCursorUtil, ContentResolver resolver,Assignment a) {
        // The notified flag and the update sync status are written together in one update, matched
        // by the assignment's server id.
        a.setNotified("yes");
        a.setSyncStatus("update");
        String syncWhere = MessageFormat.format("{0} = ''{1}''", "assignments_serverid", escapeSql(a.getAssignmentId()));
        assignmentCursorUtil.updateItem(resolver,a, syncWhere);
    }

    public boolean createNotificationItem(Assignment a) {
        String assigner = a.getAssignedById();
        Context context = getApplicationContext();
        String currentUserId = ApplicationSettings.getCurrentUserId(context);
        // If the current user made the assignment, nothing is posted, but true is still returned,
        // so the assignment is marked notified.
        if (!currentUserId.equals(assigner)) { // if the current user wasn't/isn't the one who did the assignment
            Resources res = this.getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_stat_work);
            String workId = a.getWorkId();

            BaseCursorUtil<Work> workCursorUtil = WorkCursorUtil.getInstance();
            Work[] work = workCursorUtil.getItems(getContentResolver(),MessageFormat.format("{0}=''{1}''",
                    "work_serverId",escapeSql(workId)));
            if (work.length != 0) {
                String workName = work[0].getName();
                ProfileCursorUtil profileCursorUtil = ProfileCursorUtil.getInstance();
                Profile[] worker = profileCursorUtil.getItems(getContentResolver(),MessageFormat.format("{0}=''{1}''",
                        "profile_serverId",escapeSql(assigner)));

                // Without a local profile, a download is requested and the raw assigner id is
                // shown in place of a name. The profiles re-queried by requestProfileDownload are
                // not used here.
                if (worker.length == 0) {
                    requestProfileDownload(assigner, profileCursorUtil);
                } else {
                    assigner = worker[0].getName();
                }

                BaseCursorUtil<Project> projectCursorUtil = ProjectCursorUtil.getInstance();
                Project[] projects = projectCursorUtil.getItems(getContentResolver(),MessageFormat.format("{0}=''{1}''",
                        "projects_serverId",escapeSql(work[0].getProjectId())));
                // Returning false leaves the assignment unmarked, just as a missing work row does
                // below.
                if (projects.length == 0) {
                    return false;
                }
                String contentTitle = context.getString(
                        R.string.notification_new_work_title,
                        workName);
                // The project row exists here; nothing is posted when it is missing.
                String subTitle = context.getString(
                        R.string.notification_new_work_desc,
                        assigner, projects[0].getName());
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        this)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.ic_stat_message)
                        .setContentTitle(contentTitle)
                        .setContentText(subTitle);

                // Opens ProjectActivity on navigation item 0 for the project's local row id, with
                // WorkActivity's parent stack behind it for back navigation.
                Intent resultIntent = new Intent(this, ProjectActivity.class);
                resultIntent
                        .putExtra("proj_local_id",
                                projects[0].getId());
                resultIntent
                        .putExtra("proj_sel_nav_item", 0);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(WorkActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder
                        .getPendingIntent(projects[0].getProjectId().hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Using the same id as the request code means a later assignment in the same
                // project replaces this notification.
                mNotificationManager.notify(projects[0].getProjectId()
                        .hashCode(), mBuilder.build());
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the profile sync adapter for the assigner's profile and queries local storage again,
     * returning whatever is stored at that moment, which may still be empty.
     */
    public Profile[] requestProfileDownload(String assigner, ProfileCursorUtil profileCursorUtil) {
        SyncProfileAdapter.requestProfileDownload(
                this.getApplicationContext(), assigner);
        Profile[] worker = profileCursorUtil.getItems(getContentResolver(),MessageFormat.format("{0}=''{1}''",
                "profile_serverId",escapeSql(assigner)));
        return worker;
    }

}
