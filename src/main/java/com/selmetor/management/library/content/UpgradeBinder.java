package com.selmetor.management.library.content;

import android.app.Service;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;

/**
 * Binder for services that let clients run a database upgrade and reach the bound service.
 */
public  abstract class UpgradeBinder extends Binder {

	// lets calling applications run a database upgrade
	public abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
	// returns the bound service
	public abstract Service getService();
}
