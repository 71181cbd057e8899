/*
 * Room access to the two upload queues, network_logs and ux_events. Each has an insert, an
 * id-ordered read of all rows, a full delete and a delete up to an id.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.events.EventLog;

import entity.LogEntry;

import java.util.List;

@Dao
public interface LogDao {
    @Insert
    void insert(LogEntry logEntry);

    @Query("SELECT * FROM network_logs ORDER BY id")
    List<LogEntry> getLogs();

    @Query("DELETE FROM network_logs")
    void clearLogs();

    /**
     * Deleting up to the last id that was read keeps any row inserted after the read, because
     * generated ids only grow.
     */
    @Query("DELETE FROM network_logs WHERE id <= :lastId")
    void clearLogsUpTo(long lastId);

    @Insert
    void insert(EventLog eventLog);

    @Query("SELECT * FROM ux_events ORDER BY id")
    List<EventLog> getEvents();

    @Query("DELETE FROM ux_events")
    void deleteEvents();

    @Query("DELETE FROM ux_events WHERE id <= :lastId")
    void deleteEventsUpTo(long lastId);
}
