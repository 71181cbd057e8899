package app.events;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One UX event, as the JSON text EventsDataProcessor builds.
 */
@Entity(tableName = "ux_events")
public class EventLog {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String event;

    public EventLog(String event) {
        this.event = event;
    }
}
