package entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One captured HTTP exchange, as the JSON text LogDataProcessor builds.
 */
@Entity(tableName = "network_logs")
public class LogEntry {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String logJson;

    public LogEntry(String logJson) {
        this.logJson = logJson;
    }
}
