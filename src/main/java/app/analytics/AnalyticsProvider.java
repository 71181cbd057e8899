/*
 * Gives callers one shared AnalyticsTracker through Companion.getTracker. On first access, the
 * Lazy built from DefaultTrackerInitializer asks DefaultTrackerHolder for its tracker and caches
 * it. Every later call returns that same DefaultAnalyticsTracker.
 */
package app.analytics;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public final class AnalyticsProvider {
    public static final ProviderCompanion Companion = new ProviderCompanion(null);
    /**
     * LazyKt.lazy without a mode argument initializes under synchronization, so threads that
     * arrive together on the first call still get one instance.
     */
    private static final Lazy<AnalyticsTracker> tracker = LazyKt.lazy(DefaultTrackerInitializer.INSTANCE);

    public static final class ProviderCompanion {
        private ProviderCompanion() {
        }

        public /* synthetic */ ProviderCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final AnalyticsTracker getTracker() {
            return AnalyticsProvider.tracker.getValue();
        }
    }

    static final class DefaultTrackerInitializer extends Lambda<AnalyticsTracker> implements Function0<AnalyticsTracker> {
        public static final DefaultTrackerInitializer INSTANCE = new DefaultTrackerInitializer();

        DefaultTrackerInitializer() {
            super(0);
        }

        @Override
        public final AnalyticsTracker invoke() {
            return DefaultTrackerHolder.INSTANCE.getTracker();
        }
    }

    static final class DefaultTrackerHolder {
        public static final DefaultTrackerHolder INSTANCE = new DefaultTrackerHolder();
        /**
         * Created when DefaultTrackerHolder is first initialized, which happens on the
         * initializer's first invoke.
         */
        private static final AnalyticsTracker tracker = new DefaultAnalyticsTracker();

        private DefaultTrackerHolder() {
        }

        public final AnalyticsTracker getTracker() {
            return tracker;
        }
    }
}
