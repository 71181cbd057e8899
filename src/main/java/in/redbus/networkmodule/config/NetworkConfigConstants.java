/*
 * Groups network defaults: timeouts, retry limits and the client key that RequestPojo.Builder uses
 * for its default client property.
 */
package in.redbus.networkmodule.config;

import java.util.concurrent.TimeUnit;

public final class NetworkConfigConstants {
  public static final NetworkConfigConstants INSTANCE = new NetworkConfigConstants();
  public static final int CACHED_DATA_HTTP_HEADER = 601;
  public static final int CONNECT_TIMEOUT_IN_SEC = 60;
  public static final int READ_TIMEOUT_INS_SEC = 30;
  public static final int WRITE_TIMEOUT_INS_SEC = 30;
  public static final boolean ISDEBUG = false;
  public static final String CLIENT_60CT_30RT_30WT = "networkClient_60CT_30RT_30WT";
  /**
   * RequestPojo takes its live retry limits from ConfigProvider's network config, not from these
   * constants.
   */
  public static final int MAX_RETRY_AVAILABLE = 3;
  public static final int RETRY_COUNT = 0;
  public static final double RETRY_STEP_SIZE = 2.0d;
  public static final String BASE_URL_CAPI = "";

  /**
   * Private, so callers read it through INSTANCE.getRETRY_TIME_UNIT().
   */
  private static final TimeUnit RETRY_TIME_UNIT = TimeUnit.SECONDS;

  private NetworkConfigConstants() {}

  public final TimeUnit getRETRY_TIME_UNIT() {
    return RETRY_TIME_UNIT;
  }
}
