/*
 * Carries one HTTP request's URL, method, headers, query parameters, body, expected response type,
 * retry policy, interceptors and client properties, built through the nested Builder. build()
 * hands the Builder to the private constructor. That constructor clamps the retry count, zeroes
 * the step size when no retries remain, and appends per-request interceptors after the global ones
 * from ConfigProvider. Header and query maps are kept by reference, and their getters strip
 * null-valued entries from those same maps in place.
 */
package in.redbus.networkmodule;

import com.google.gson.reflect.TypeToken;

import app.network.NetworkInterceptor;

import in.redbus.networkmodule.config.ConfigProvider;
import in.redbus.networkmodule.config.NetworkConfigConstants;

import threading.ExecutorProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class RequestPojo<T> implements Cloneable {

  /**
   * Read once when the class loads, so a network config set through ConfigProvider after that does
   * not change this cap.
   */
  public static final int maxRetryAvailable = ConfigProvider.INSTANCE.getNetworkConfig().getMaxRetryAvailable();

  public Map<String, Object> headers;

  public Map<String, Object> queryParams;

  public int retryCount = ConfigProvider.INSTANCE.getNetworkConfig().getRetryCount();

  private double retryStepSize = ConfigProvider.INSTANCE.getNetworkConfig().getRetryStepSize();

  private TimeUnit retryTimeUnit = ConfigProvider.INSTANCE.getNetworkConfig().getRetryTimeUnit();

  public final Object requestJsonBody;

  public String completeUrl;

  public final Map<String, Object> pathKeyValue;

  public final HttpMethod requestMethod;

  public Class<T> responseType;

  public Executor observerThreadExecutor;

  private final List<NetworkInterceptor> interceptors = new ArrayList<>();

  public final NetworkClientProperties networkClientProperty;
  private boolean shouldSkipCache;
  public Class rawResponseClass;
  public Type responseGenericType;

  private RequestPojo(Builder<T> builder) {
    this.headers = builder.headers;
    this.queryParams = builder.queryParams;
    this.requestJsonBody = builder.requestJsonBody;
    this.completeUrl = builder.completeUrl;
    this.pathKeyValue = builder.pathKeyValue;
    this.requestMethod = builder.requestMethod;
    this.responseType = builder.responseType;
    this.rawResponseClass = builder.rawResponseClass;
    this.responseGenericType = builder.responseGenericType;
    // The executor always comes from ExecutorProvider, not from the Builder.
    this.observerThreadExecutor = ExecutorProvider.getInstance().getObserverExecutor();

    // Clamps the count to the range 0 to maxRetryAvailable: with a cap of 3, a builder count of 5
    // gives 3 and -1 gives 0.
    if (builder.retryCount > maxRetryAvailable) {
      this.retryCount = maxRetryAvailable;
    } else {
      this.retryCount = builder.retryCount < 0 ? 0 : builder.retryCount;
    }
    // Global interceptors come first, then per-request ones; the list is copied at construction,
    // so interceptors registered globally later do not reach this request.
    interceptors.addAll(ConfigProvider.INSTANCE.getInterceptors());
    interceptors.addAll(builder.interceptors);
    this.networkClientProperty = builder.networkClientProperty;
    this.shouldSkipCache = builder.shouldSkipCache;
    // Uses the clamped count, so a request with zero retries reports a step size of 0, and a null
    // unit falls back to seconds.
    this.retryStepSize = retryCount > 0 ? builder.retryStepSize : 0;
    this.retryTimeUnit = builder.retryTimeUnit != null ? builder.retryTimeUnit : TimeUnit.SECONDS;
  }

  public String getCompleteUrl() {
    return completeUrl;
  }

  public Map<String, Object> getHeaders() {
    // Each remove(null) on the values view drops one null-valued entry, so the loop repeats until
    // none remain. This edits the map the caller passed in, and a non-empty map that refuses
    // removal throws.
    if (headers != null && !headers.isEmpty()) while (headers.values().remove(null)) ;

    return headers;
  }

  public Map<String, Object> getQueryParams() {
    // Same in-place null stripping as getHeaders.
    if (queryParams != null && !queryParams.isEmpty()) while (queryParams.values().remove(null)) ;

    return queryParams;
  }

  /**
   * Object.clone copies fields shallowly, so the clone shares the maps, body and interceptor list
   * with this request.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public List<NetworkInterceptor> getInterceptors() {
    return interceptors;
  }

  public boolean isShouldSkipCache() {
    return shouldSkipCache;
  }

  @Override
  public String toString() {
    return "RequestPOJO{" +
            "headers=" + headers +
            ", queryParams=" + queryParams +
            ", retryCount=" + retryCount +
            ", retryStepSize=" + retryStepSize +
            ", retryTimeUnit=" + retryTimeUnit +
            ", requestJsonBody=" + requestJsonBody +
            ", completeUrl='" + completeUrl + '\'' +
            ", pathkeyValue=" + pathKeyValue +
            ", requestMethod=" + requestMethod +
            ", responseType=" + responseType +
            ", observerThreadExecutor=" + observerThreadExecutor +
            ", toDownloadFileInfo=" + null +
            ", uploadfileInfoPOJO=" + null +
            ", interceptors=" + interceptors +
            ", networkClientProperty=" + networkClientProperty +
            ", shouldSkipCache=" + shouldSkipCache +
            '}';
  }

  public double getRetryStepSize() {
    return retryStepSize;
  }

  public TimeUnit getRetryTimeUnit() {
    return retryTimeUnit;
  }

  /**
   * Starts from the configured retry values, the default client property and shouldSkipCache set
   * to true. Only headers, body, response type and client property have setters; retryCount and
   * the response-type fields are public.
   */
  public static class Builder<T> {
    private Map<String, Object> headers;

    private Map<String, Object> queryParams;

    private Object requestJsonBody;

    private final String completeUrl;

    private Map<String, Object> pathKeyValue;

    public final HttpMethod requestMethod;

    public Class<T> responseType;

    public int retryCount = ConfigProvider.INSTANCE.getNetworkConfig().getRetryCount();

    private double retryStepSize = ConfigProvider.INSTANCE.getNetworkConfig().getRetryStepSize();

    private TimeUnit retryTimeUnit = ConfigProvider.INSTANCE.getNetworkConfig().getRetryTimeUnit();

    private Executor observerThreadExecutor;

    final List<NetworkInterceptor> interceptors = new ArrayList<>();

    private NetworkClientProperties networkClientProperty = new NetworkClientProperties(NetworkConfigConstants.CLIENT_60CT_30RT_30WT, null);
    private boolean shouldSkipCache = true;
    public Class rawResponseClass;
    public Type responseGenericType;

    public Builder(HttpMethod httpMethod, String completeUrl) {
      this.completeUrl = completeUrl;
      this.requestMethod = httpMethod;
    }

    public Builder headers(Map<String, Object> headers) {
      // Null values are stripped from the caller's map before the same map object is stored.
      if (headers != null && !headers.isEmpty()) while (headers.values().remove(null)) ;

      this.headers = headers;
      return this;
    }

    public Builder requestJsonBody(Object request) {
      this.requestJsonBody = request;
      return this;
    }

    public Builder responseType(Class responseClass) {
      this.responseType = responseClass;
      // Also stores the Gson Type for the class, so the request gets both responseType and
      // responseGenericType.
      this.responseGenericType = TypeToken.get(responseClass).getType();
      return this;
    }

    /**
     * Each call creates a new RequestPojo from the Builder's current state.
     */
    public RequestPojo build() {
      return new RequestPojo(this);
    }

    public Builder networkClientProperty(NetworkClientProperties networkClientProperty) {
      this.networkClientProperty = networkClientProperty;
      return this;
    }
  }
}
