/*
 * Room database holding the network_logs and ux_events tables, reached through LogDao. getInstance
 * builds it once per process from the application context. Double-checked locking on the volatile
 * field makes concurrent first calls share one instance.
 */
package in.redbus.tintin.loginspector.storage;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.events.EventLog;

import dao.LogDao;

import entity.LogEntry;

/**
 * Network logs and UX events waiting to be uploaded.
 */
@Database(entities = {LogEntry.class, EventLog.class}, version = 1, exportSchema = false)
public abstract class LogDatabase extends RoomDatabase {
    private static volatile LogDatabase instance;

    public abstract LogDao logDao();

    public static LogDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (LogDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), LogDatabase.class, "log_inspector.db").build();
                }
            }
        }
        return instance;
    }
}
