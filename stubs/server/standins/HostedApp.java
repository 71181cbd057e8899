package standins;

import in.redbus.unreserved.UnreservedApp;

/**
 * The app as Robolectric starts it here: its settings point at the stand-ins before the app's
 * own start runs.
 */
public class HostedApp extends UnreservedApp {
    @Override
    public void onCreate() {
        StandIns.pointAt(this);
        super.onCreate();
    }
}
