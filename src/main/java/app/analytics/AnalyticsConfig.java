/*
 * Holds the four analytics settings: a debug flag, an enabled flag, the list of sources that
 * events go to by default, and whether log output is written. The bitmask constructor puts a
 * default in place of any argument whose bit is set, and the no-argument constructor sets every
 * bit. Equality and hashing cover all four fields, so the contents of the source list count too.
 */
package app.analytics;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsConfig {
    private boolean debug;
    private boolean analyticsEnabled;
    /**
     * Read by DefaultAnalyticsTracker.logEvent at each call to choose where the event goes; an
     * empty list sends the event nowhere.
     */
    private List<AnalyticsSource> defaultAnalyticsSources;
    /**
     * AnalyticsLogger checks this before it writes each log line.
     */
    private boolean logEnabled;

    /**
     * @param defaultAnalyticsSources default destination source(s)
     */
    public AnalyticsConfig(boolean debug, boolean analyticsEnabled, List<AnalyticsSource> defaultAnalyticsSources, boolean logEnabled) {
        Intrinsics.checkNotNullParameter(defaultAnalyticsSources, "defaultAnalyticsSources");
        this.debug = debug;
        this.analyticsEnabled = analyticsEnabled;
        this.defaultAnalyticsSources = defaultAnalyticsSources;
        this.logEnabled = logEnabled;
    }

    /**
     * Each set bit in mask replaces one argument with a default: 1 makes debug false, 2 makes
     * analyticsEnabled true, 4 makes a new mutable list holding only GOOGLE_ANALYTICS, and 8 makes
     * logEnabled false. For example, mask 6 keeps debug and logEnabled from the arguments and
     * defaults the other two.
     */
    public /* synthetic */ AnalyticsConfig(boolean debug, boolean analyticsEnabled, List defaultAnalyticsSources, boolean logEnabled, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : debug,
                (mask & 2) != 0 ? true : analyticsEnabled,
                (mask & 4) != 0 ? CollectionsKt.mutableListOf(new AnalyticsSource[]{AnalyticsSource.GOOGLE_ANALYTICS}) : defaultAnalyticsSources,
                (mask & 8) != 0 ? false : logEnabled);
    }

    public final boolean getDebug() {
        return this.debug;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final boolean getAnalyticsEnabled() {
        return this.analyticsEnabled;
    }

    public final List<AnalyticsSource> getDefaultAnalyticsSources() {
        return this.defaultAnalyticsSources;
    }

    public final boolean getLogEnabled() {
        return this.logEnabled;
    }

    public final void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public String toString() {
        return "AnalyticsConfig(isDebug=" + this.debug + ", isAnalyticsEnable=" + this.analyticsEnabled + ", defaultAnalyticsSources=" + this.defaultAnalyticsSources + ", isLogEnable=" + this.logEnabled + ')';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnalyticsConfig)) {
            return false;
        }
        AnalyticsConfig analyticsConfig = (AnalyticsConfig) other;
        return this.debug == analyticsConfig.debug && this.analyticsEnabled == analyticsConfig.analyticsEnabled && Intrinsics.areEqual(this.defaultAnalyticsSources, analyticsConfig.defaultAnalyticsSources) && this.logEnabled == analyticsConfig.logEnabled;
    }

    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31, counting false as 0 and
        // true as 1.
        int result = this.debug ? 1 : 0;
        result = result * 31 + (this.analyticsEnabled ? 1 : 0);
        result = result * 31 + this.defaultAnalyticsSources.hashCode();
        return result * 31 + (this.logEnabled ? 1 : 0);
    }

    public AnalyticsConfig() {
        // Mask 15 sets all four bits, giving debug false, analytics enabled, sources
        // [GOOGLE_ANALYTICS] and logging off; the null list argument is never used.
        this(false, false, null, false, 15, null);
    }
}
