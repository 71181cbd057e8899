/*
 * Decides for each heartbeat key whether a heartbeat is due on a given day, and records the send
 * time in a private SharedPreferences file in the same step. getInstance keeps one storage per
 * application context in a static map. The synchronized methods make the check and the write a
 * single step for each instance. SDK heartbeats are keyed by their tag behind a prefix and the
 * global heartbeat by a fixed key, so the two never share a timestamp.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Remembers when each heartbeat was last sent, so each goes out at most once a day.
 */
public class HeartBeatStorage {
    static final String PREFERENCES_NAME = "heartbeat_storage";
    static final String GLOBAL_KEY = "global";
    static final String SDK_KEY_PREFIX = "sdk:";

    /**
     * Keyed by the application context, so every caller in one app shares an instance.
     */
    private static final Map<Context, HeartBeatStorage> instances = new HashMap<>();
    private final SharedPreferences preferences;

    private HeartBeatStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application.
     */
    public static synchronized HeartBeatStorage getInstance(Context context) {
        Context application = context.getApplicationContext();
        HeartBeatStorage storage = instances.get(application);
        if (storage == null) {
            storage = new HeartBeatStorage(application);
            instances.put(application, storage);
        }
        return storage;
    }

    public synchronized boolean shouldSendSdkHeartBeat(String heartBeatTag, long millis) {
        return shouldSend(SDK_KEY_PREFIX + heartBeatTag, millis);
    }

    public synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        return shouldSend(GLOBAL_KEY, millis);
    }

    /**
     * True, and millis recorded, when nothing was recorded under key on millis' day.
     */
    private boolean shouldSend(String key, long millis) {
        // Compares calendar days in the device's default time zone, not 24-hour spans: a send at
        // 23:50 and another at 00:10 the next day both go out.
        if (preferences.contains(key) && isSameDay(preferences.getLong(key, 0), millis)) {
            return false;
        }
        // apply writes to disk later, but the in-memory preferences hold the new value at once for
        // the next check.
        preferences.edit().putLong(key, millis).apply();
        return true;
    }

    private static boolean isSameDay(long first, long second) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return day.format(new Date(first)).equals(day.format(new Date(second)));
    }
}
