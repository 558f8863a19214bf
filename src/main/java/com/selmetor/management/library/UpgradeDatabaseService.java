/*
 * Hands an UpgradeBinder to each client that binds, so a database upgrade can be run through this
 * service; every upgradeDatabase call is forwarded to performUpgrade with its versions unchanged.
 */
package com.selmetor.management.library;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.selmetor.management.library.content.UpgradeBinder;
import com.selmetor.management.library.participant.ParticipantContentProvider;

/**
 * Binds an UpgradeBinder through which database upgrades of the
 * providers are run.
 */
public class UpgradeDatabaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new UpgradeBinder() {
			@Override
			public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
				UpgradeDatabaseService.this.performUpgrade(db, oldVersion, newVersion);
			}
			
            @Override
            public Service getService() {
                return UpgradeDatabaseService.this;
            }
        };
    }

    public void performUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The participant provider's upgrade is the only step this method runs.
		ParticipantContentProvider.onUpgrade(db, oldVersion, newVersion);
	}
}
