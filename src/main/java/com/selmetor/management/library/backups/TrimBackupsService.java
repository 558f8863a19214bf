/*
 * Keeps at most three backups for each project of the current user and marks every other backup of
 * those projects for deletion. Backups are grouped by calendar day, and selection walks the days
 * newest first, taking the latest backup of each day before it takes a second backup from any day.
 * Projects with fewer than three backups are not touched.
 */
package com.selmetor.management.library.backups;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.selmetor.framework.cloud.backup.Backup;
import com.selmetor.framework.cloud.project.Project;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.project.ProjectCursorUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeMap;

/**
 * Trim the backups of each project down to 3, preferring the latest backups of different days
 */
public class TrimBackupsService extends IntentService {

    public TrimBackupsService() {
        super("TrimBackupsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ProjectCursorUtil projCursorUtil = ProjectCursorUtil.getInstance();
        String where = BaseCursorUtil.getWhereEqualToString("projects_owner", ApplicationSettings.getCurrentUserId(getApplicationContext()));
        ContentResolver resolver = getContentResolver();
        Project[] items = projCursorUtil.getItems(resolver, where);

        for (Project proj : items) {
            trimBackupsForProject(proj, resolver);
        }

    }

    /**
     * Selection and purging share the same Backup objects from the items array, so the HashSet
     * membership test below matches them by identity.
     */
    private void trimBackupsForProject(Project project, ContentResolver contentResolver) {
        String where = BaseCursorUtil.getWhereEqualToString("backup_ownerId", project.getProjectId());
        BackupCursorUtil backupCursorUtil = BackupCursorUtil.getInstance();
        Backup[] items = backupCursorUtil.getItems(contentResolver, where);
        if(items.length < 3) {
            return;
        }
        TreeMap<Integer, ArrayList<Backup>> dayGroup = new TreeMap<Integer, ArrayList<Backup>>();
        for(Backup b: items) {
            Date backupDate = b.getBackupDate();
            Calendar cal = Calendar.getInstance();
            cal.setTime(backupDate);
            int year = cal.get(Calendar.YEAR);
            // DAY_OF_YEAR is at most 366, so year*1000 + day gives keys that sort chronologically;
            // for example day 45 of year Y becomes Y*1000+45, which is below any key of year Y+1.
            int day = year*1000 + cal.get(Calendar.DAY_OF_YEAR);
            ArrayList<Backup> backups = dayGroup.get(day);
            if (backups == null) {
                backups = new ArrayList<Backup>();
                dayGroup.put(day, backups);
            }
            backups.add(b);
        }
        // we have a map of day keys
        // we want the latest from each day and start working in reverse until
        // we get 3 items
        HashSet<Backup> selectedBackups = new HashSet<Backup>();
        NavigableSet<Integer> descendingKeySet = dayGroup.descendingKeySet();
        Iterator<Integer> iterator = descendingKeySet.iterator();
        // Index into each day's list, sorted newest first, that grows after each full sweep of the
        // days.
        int pass = 0;
        while(iterator.hasNext() && selectedBackups.size() < 3) {
            Integer dayKey = iterator.next();
            ArrayList<Backup> allDayBackups = dayGroup.get(dayKey);
            Collections.sort(allDayBackups, getBackupDateComparator());
            int size = allDayBackups.size();
            if (allDayBackups != null && size > 0) {
                // Clamping to the last index can pick a backup that is already selected, and the
                // set ignores it. Example: newest day A holds one backup and day B holds two. Pass
                // 0 takes A[0] and B[0], pass 1 retries A[0] and then takes B[1], which gives
                // three.
                Backup selectedBackup = allDayBackups.get(Math.min(size-1, pass));
                selectedBackups.add(selectedBackup);
            }
            // After the oldest day the walk starts again from the newest day, so a project with
            // fewer than three days still fills all three slots.
            if (!iterator.hasNext()) {
                pass++;
                iterator = descendingKeySet.iterator();
            }
        }

        ArrayList<Backup> purgeBackups = new ArrayList(items.length);
        for(Backup item: items) {
            if (!selectedBackups.contains(item)) {
                purgeBackups.add(item);
            }
        }
        BackupDeleteItemService.setDeleteStatus(BackupCursorUtil.getInstance(), purgeBackups.toArray(new Backup[purgeBackups.size()]), contentResolver, false);
    }

    @NonNull
    private Comparator<Backup> getBackupDateComparator() {
        return new Comparator<Backup>() {
            @Override
            public int compare(Backup lhs, Backup rhs) {
                Date lhsBackupDate = lhs.getBackupDate();
                Date rhsBackupDate = rhs.getBackupDate();
                long diff = rhsBackupDate.getTime() - lhsBackupDate.getTime();
                // Returns a positive value when rhs is later, which sorts later dates first, so
                // index 0 of a day's list holds its latest backup.
                return diff == 0 ? 0 : diff >= 1 ? 1 : -1;
            }
        };
    }
}
