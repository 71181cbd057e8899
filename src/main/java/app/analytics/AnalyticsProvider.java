package app.analytics;

import d4.h_2;
import d4.i_2;
import n4.a_2;
import o4.j_2;

public final class AnalyticsProvider {
    public static final ProviderCompanion Companion = new ProviderCompanion(null);
    private static final h_2<AnalyticsTracker> tracker = i_2.a(DefaultTrackerInitializer.INSTANCE);

    public static final class ProviderCompanion {
        private ProviderCompanion() {
        }

        public /* synthetic */ ProviderCompanion(o4.g_2 marker) {
            this();
        }

        /**
         * Every caller gets the same shared DefaultAnalyticsTracker.
         */
        public final AnalyticsTracker getTracker() {
            return (AnalyticsTracker) AnalyticsProvider.tracker.getValue();
        }
    }

    static final class DefaultTrackerInitializer extends j_2<AnalyticsTracker> implements a_2<AnalyticsTracker> {
        public static final DefaultTrackerInitializer INSTANCE = new DefaultTrackerInitializer();

        DefaultTrackerInitializer() {
            super(0);
        }

        @Override
        public final AnalyticsTracker b() {
            return DefaultTrackerHolder.INSTANCE.getTracker();
        }
    }

    static final class DefaultTrackerHolder {
        public static final DefaultTrackerHolder INSTANCE = new DefaultTrackerHolder();
        /**
         * Created once, when this holder class is initialized, and then shared by every caller.
         */
        private static final AnalyticsTracker tracker = new DefaultAnalyticsTracker();

        private DefaultTrackerHolder() {
        }

        public final AnalyticsTracker getTracker() {
            return tracker;
        }
    }
}
