package standins;

import android.app.Application;
import android.os.Bundle;

import in.redbus.networkmodule.config.ConfigProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric: starts the stand-in servers on 127.0.0.1 once per
 * process and points the app's settings at them, so that nothing leaves this machine.
 */
public final class StandIns {
    private static TrackerServer tracker;
    private static PushServer pushServer;
    private static LogCollector logCollector;

    private StandIns() {
    }

    public static synchronized TrackerServer tracker() {
        start();
        return tracker;
    }

    public static synchronized PushServer pushServer() {
        start();
        return pushServer;
    }

    public static synchronized LogCollector logCollector() {
        start();
        return logCollector;
    }

    private static void start() {
        if (tracker != null) {
            return;
        }
        // The client's reachability probe connects to the tracker without a request; that is expected.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.SEVERE);
        try {
            tracker = new TrackerServer();
            pushServer = new PushServer();
            logCollector = new LogCollector();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tracker.trustingSocketFactory());
    }

    /**
     * The manifest's meta-data and the log config, as the app reads them, now name the stand-ins.
     */
    public static synchronized void pointAt(Application application) {
        start();
        Bundle metaData = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData;
        metaData.putString("NORDALIA_EVBKSERVER", tracker.host());
        metaData.putString("NORDALIA_VISERVER", tracker.host());
        metaData.putString("NORDALIA_REACH_HOST", "127.0.0.1");
        metaData.putInt("NORDALIA_REACH_PORT", tracker.port());
        metaData.putString("PUSHAMPLIFY_SERVER", pushServer.baseUrl());
        ConfigProvider.INSTANCE.getLogConfig().setLogEndPoint(logCollector.endPoint());
    }
}
