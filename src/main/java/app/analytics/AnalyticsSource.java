/*
 * Names the analytics destinations that events, data points and user properties can be routed to.
 */
package app.analytics;

public enum AnalyticsSource {
    GOOGLE_ANALYTICS,
    NORDALIA_ANALYTICS
}
