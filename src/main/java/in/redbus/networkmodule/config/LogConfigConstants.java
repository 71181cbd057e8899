/*
 * Supplies the starting values that LogConfig copies into its fields.
 */
package in.redbus.networkmodule.config;

/**
 * LogConfig's defaults.
 */
public final class LogConfigConstants {
    /**
     * These are compile-time constants, so classes that read them inline the values and must be
     * recompiled after a change.
     */
    public static final String APP_VERSION = "";
    public static final String APP_VERSION_CODE = "";
    public static final String BUSINESS_UNIT = "";
    public static final String COUNTRY = "";
    public static final String DEVICE_ID = "";
    public static final String EventSource = "Android";
    public static final String GaClientId = "";
    public static final String GaSessionId = "";
    public static final String LANGUAGE = "";
    public static final String LOGGER_END_POINT = "";
    public static final boolean LOG_ENABLED = false;
    public static final String LOG_END_POINT = "https://logs.example/api/mri/android";
    public static final int LOG_LEVEL = 1;
    /**
     * A long literal, autoboxed into LogConfig's Long field.
     */
    public static final long LOG_SYNC_PERIOD = 30000;
    public static final String MriSessionId = "";
    public static final String OS_VERSION = "";
    public static final String SELECTED_CURRENCY = "";
    public static final boolean ZIP_ENABLE = false;
    /**
     * The private constructor leaves this as the only instance; it carries no state.
     */
    public static final LogConfigConstants INSTANCE = new LogConfigConstants();

    private LogConfigConstants() {
    }
}
