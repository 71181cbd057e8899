/*
 * At process start, sets up the network module and then the analytics tracker with this
 * application, before any activity or service is created.
 */
package in.redbus.unreserved;

import android.app.Application;

import app.analytics.AnalyticsProvider;

import in.redbus.networkmodule.NetworkManagerImpl;

public class UnreservedApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkManagerImpl.getInstance().init(this);
        AnalyticsProvider.Companion.getTracker().init(this);
    }
}
