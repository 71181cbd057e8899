package g2;

import android.util.Log;

/**
 * Stand-in for a crash-reporting library's logger (not served here): hands each message on to the
 * framework's log.
 */
public final class f_2 {
    private static final f_2 instance = new f_2();

    private f_2() {
    }

    public static f_2 f() {
        return instance;
    }

    public void i(String message) {
        Log.i("CrashLog", message);
    }
}
