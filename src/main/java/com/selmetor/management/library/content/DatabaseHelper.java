/*
 * Opens the database file and creates a table from a statement that must be set before the first
 * open. On a version change it binds to an upgrade service, chosen by intent action and limited to
 * this app's package, which receives the database and both versions once connected. The connection
 * is kept so that close can unbind and stop the service after it has connected.
 */
package com.selmetor.management.library.content;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.util.Log;

import java.text.MessageFormat;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static, so one value is shared by all helper instances and set only through setDatabasename.
     */
    private static String databasename = "";
    private static final String LOG_MSG_UPGRADING = "Upgrading table from version {0} to {1}";

    private ServiceConnectionImplementation conn;
    private Context context;

    public DatabaseHelper(Context context, String databasename, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, databasename, factory, version);
        this.context = context;
    }

    /**
     * Read by onCreate, so it must be set before getWritableDatabase first creates the file.
     */
    private String createStatement = "";
    private String tableName = "";
    private String[] args = {""}; 
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    
        // Without a statement the file is created with no table, and callers must create their
        // tables themselves.
        if (createStatement == null || createStatement.length() == 0)
            return;
        
        db.execSQL(createStatement);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
        String message = MessageFormat.format(LOG_MSG_UPGRADING, oldVersion, newVersion);
        Log.i("DatabaseHelper", message);
        Intent intent = new Intent("com.selmetor.UpgradeDatabaseService");
        // Restricting the intent to this app's package keeps the binding within the app.
        intent.setPackage(context.getPackageName());
        ServiceConnection connection = getServiceConnection(_db, oldVersion, newVersion);
        // bindService returns before the connection exists, so the upgrade runs later in
        // onServiceConnected, not before onUpgrade returns.
        context.bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Create a service connection that performs the upgrade once the upgrade service is bound.
     */
    private ServiceConnection getServiceConnection(final SQLiteDatabase _db, final int oldVersion, final int newVersion) {
        // Stored in conn so close can reach it; a later upgrade replaces the previous connection.
        conn = new ServiceConnectionImplementation(oldVersion, newVersion, _db);
        return conn;
    }

    public static String getDatabasename() {
        return databasename;
    }

    public static void setDatabasename(String databasename) {
        DatabaseHelper.databasename = databasename;
    }

    public String getCreateStatement() {
        return createStatement;
    }

    public void setCreateStatement(String createStatement) {
        this.createStatement = createStatement;
    }

    public String getTableName() {
        return tableName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    private final class ServiceConnectionImplementation implements ServiceConnection {
        private final int oldVersion;
        private final int newVersion;
        private UpgradeBinder binder;
        private final SQLiteDatabase db;

        private ServiceConnectionImplementation(int oldVersion, int newVersion, SQLiteDatabase db) {
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
            this.db = db;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service must return an UpgradeBinder; any other binder makes this cast
            // throw ClassCastException.
            binder = (UpgradeBinder) service;
            binder.upgradeDatabase(db, oldVersion, newVersion);
        }
        
        /**
         * Returns null until onServiceConnected has stored the binder.
         */
        public Service getService() {
            Service service;
            if(binder != null) {
                service = binder.getService();
            } else {
                service = null;
            }
            return service;
        }
    }

    @Override
    public synchronized void close() {
        // The database is closed first, then the service is unbound and stopped only if it has
        // connected.
        super.close();
        if(conn != null) {
            Service service = conn.getService();
            // The service is only known once the connection has been established.
            if (service != null) {
                context.unbindService(conn);
                service.stopSelf();
            }
        }
    }
}
