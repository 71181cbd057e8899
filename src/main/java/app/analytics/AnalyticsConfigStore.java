/*
 * Keeps the single process-wide AnalyticsConfig that the logger and tracker read. It starts as the
 * all-defaults config until setConfig replaces it.
 */
package app.analytics;

import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsConfigStore {
    public static final AnalyticsConfigStore INSTANCE = new AnalyticsConfigStore();
    private static AnalyticsConfig config = new AnalyticsConfig(false, false, null, false, 15, null);

    private AnalyticsConfigStore() {
    }

    public final AnalyticsConfig getConfig() {
        return config;
    }

    public final void setConfig(AnalyticsConfig analyticsConfig) {
        Intrinsics.checkNotNullParameter(analyticsConfig, "<set-?>");
        config = analyticsConfig;
    }
}
