/*
 * Holds logging settings and session and device identifiers as mutable fields, each with a plain
 * getter and setter. Defaults come from LogConfigConstants at construction. ConfigProvider keeps
 * one shared instance and forwards its event source, session id and logging-switch setters to it.
 */
package in.redbus.networkmodule.config;

import java.util.HashMap;

public final class LogConfig {
    /**
     * The default logLevel taken from LogConfigConstants equals LOG_LEVEL_1.
     */
    public static final int LOG_LEVEL_1 = 1;
    public static final int LOG_LEVEL_2 = 2;
    /**
     * Its private constructor allows only this instance, and it holds no state.
     */
    public static final Companion Companion = new Companion();
    private String AppVersionCode;
    private String BusinessUnit;
    private String Country;
    private String EventSource;
    private String Language;
    private String OSVersion;
    private String SelectedCurrency;
    private String appversion;
    private String gaClientId;
    private String gaSessionId;
    private String logEndPoint;
    /**
     * Starts with logging off, sync period 30000, level 1 and zipping off.
     */
    private Boolean isLoggingEnable = LogConfigConstants.LOG_ENABLED;
    /**
     * Boxed types let setters store null, which a caller unboxing the getter's result would hit as
     * a NullPointerException.
     */
    private Long logSyncDuration = LogConfigConstants.LOG_SYNC_PERIOD;
    private Integer logLevel = LogConfigConstants.LOG_LEVEL;
    private String mriSessionId = LogConfigConstants.MriSessionId;
    private String DeviceId = LogConfigConstants.DEVICE_ID;
    private Boolean zipEnabled = LogConfigConstants.ZIP_ENABLE;
    /**
     * Starts as an empty map rather than null.
     */
    private HashMap<String, Object> dynamicLogConfigs = new HashMap<>();

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * String fields start empty rather than null, except the endpoint and event source.
     */
    public LogConfig() {
        this.gaClientId = LogConfigConstants.GaClientId;
        this.gaSessionId = LogConfigConstants.GaSessionId;
        this.logEndPoint = LogConfigConstants.LOG_END_POINT;
        this.EventSource = LogConfigConstants.EventSource;
        this.appversion = LogConfigConstants.APP_VERSION;
        this.AppVersionCode = LogConfigConstants.APP_VERSION_CODE;
        this.DeviceId = LogConfigConstants.DEVICE_ID;
        this.OSVersion = LogConfigConstants.OS_VERSION;
        this.Country = LogConfigConstants.COUNTRY;
        this.SelectedCurrency = LogConfigConstants.SELECTED_CURRENCY;
        this.Language = LogConfigConstants.LANGUAGE;
        this.BusinessUnit = LogConfigConstants.BUSINESS_UNIT;
    }

    public final String getAppVersionCode() {
        return this.AppVersionCode;
    }

    public final String getAppversion() {
        return this.appversion;
    }

    public final String getBusinessUnit() {
        return this.BusinessUnit;
    }

    public final String getCountry() {
        return this.Country;
    }

    public final String getDeviceId() {
        return this.DeviceId;
    }

    /**
     * Returns the live map, not a copy, so callers add entries to it directly; after
     * setDynamicLogConfigs(null) it returns null.
     */
    public final HashMap<String, Object> getDynamicLogConfigs() {
        return this.dynamicLogConfigs;
    }

    public final String getEventSource() {
        return this.EventSource;
    }

    public final String getGaClientId() {
        return this.gaClientId;
    }

    public final String getGaSessionId() {
        return this.gaSessionId;
    }

    public final String getLanguage() {
        return this.Language;
    }

    public final String getLogEndPoint() {
        return this.logEndPoint;
    }

    /**
     * Null only if setLogLevel(null) was called.
     */
    public final Integer getLogLevel() {
        return this.logLevel;
    }

    public final Long getLogSyncDuration() {
        return this.logSyncDuration;
    }

    public final String getMriSessionId() {
        return this.mriSessionId;
    }

    public final String getOSVersion() {
        return this.OSVersion;
    }

    public final String getSelectedCurrency() {
        return this.SelectedCurrency;
    }

    public final Boolean getZipEnabled() {
        return this.zipEnabled;
    }

    /**
     * Returns Boolean, so a caller testing it directly must guard against null after
     * setLoggingEnable(null).
     */
    public final Boolean isLoggingEnable() {
        return this.isLoggingEnable;
    }

    public final void setAppVersionCode(String str) {
        this.AppVersionCode = str;
    }

    public final void setAppversion(String str) {
        this.appversion = str;
    }

    public final void setBusinessUnit(String str) {
        this.BusinessUnit = str;
    }

    public final void setCountry(String str) {
        this.Country = str;
    }

    public final void setDeviceId(String str) {
        this.DeviceId = str;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show up in getDynamicLogConfigs.
     */
    public final void setDynamicLogConfigs(HashMap<String, Object> hashMap) {
        this.dynamicLogConfigs = hashMap;
    }

    /**
     * ConfigProvider.setEventSource routes here for the shared instance.
     */
    public final void setEventSource(String str) {
        this.EventSource = str;
    }

    /**
     * ConfigProvider's setGaClientId, setGaSessionId and setMriSessionId route to this setter and
     * the matching ones below.
     */
    public final void setGaClientId(String str) {
        this.gaClientId = str;
    }

    public final void setGaSessionId(String str) {
        this.gaSessionId = str;
    }

    public final void setLanguage(String str) {
        this.Language = str;
    }

    /**
     * Replaces the endpoint seeded from LOG_END_POINT; no format check is done.
     */
    public final void setLogEndPoint(String str) {
        this.logEndPoint = str;
    }

    /**
     * Any Integer is accepted; values other than LOG_LEVEL_1 and LOG_LEVEL_2 are not rejected.
     */
    public final void setLogLevel(Integer num) {
        this.logLevel = num;
    }

    public final void setLogSyncDuration(Long l) {
        this.logSyncDuration = l;
    }

    /**
     * ConfigProvider.setLoggingEnable passes a primitive here, which autoboxes, so that path never
     * stores null.
     */
    public final void setLoggingEnable(Boolean bool) {
        this.isLoggingEnable = bool;
    }

    public final void setMriSessionId(String str) {
        this.mriSessionId = str;
    }

    public final void setOSVersion(String str) {
        this.OSVersion = str;
    }

    public final void setSelectedCurrency(String str) {
        this.SelectedCurrency = str;
    }

    public final void setZipEnabled(Boolean bool) {
        this.zipEnabled = bool;
    }
}
