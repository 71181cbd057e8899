/*
 * Keeps process-wide network settings in static fields behind the single INSTANCE: the network
 * config, the log config, global interceptors and JSON converters. The static block seeds a new
 * DefaultConfig and LogConfig, an empty interceptor list and a converter list holding one
 * DefaultJsonConverter. RequestPojo copies the interceptor list and reads retry defaults each time
 * a request or builder is made, so settings must be in place before requests are built.
 */
package in.redbus.networkmodule.config;

import app.network.JsonUtils;

import app.network.NetworkInterceptor;

import converter.DefaultJsonConverter;

import in.redbus.networkmodule.JsonConverter;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;

public final class ConfigProvider {
    public static final ConfigProvider INSTANCE = new ConfigProvider();
    private static DefaultConfig networkConfig;
    private static LogConfig logConfig;
    private static final List<NetworkInterceptor<Object>> interceptors;
    private static final List<JsonConverter> convertors;

    private ConfigProvider() {
    }

    public final List<JsonConverter> getConvertors() {
        return convertors;
    }

    public final List<NetworkInterceptor<Object>> getInterceptors() {
        return interceptors;
    }

    public final LogConfig getLogConfig() {
        return logConfig;
    }

    public final DefaultConfig getNetworkConfig() {
        return networkConfig;
    }

    /**
     * Replaces the whole network config with one parsed from the JSON string; if parsing throws
     * JSONException, the assignment does not happen and the previous config stays.
     */
    public final void setDefaultConfig(String jsonConfig) throws JSONException {
        networkConfig = JsonUtils.parseValue(jsonConfig, DefaultConfig.class, null);
    }

    /**
     * Appends to the existing list, so the default converter stays first.
     */
    public final void setDefaultConverter(List<? extends JsonConverter> converterList) {
        convertors.addAll(converterList);
    }

    public final void setDefaultInterceptor(NetworkInterceptor<Object> interceptor) {
        interceptors.add(interceptor);
    }

    public final void setDefaultInterceptorList(List<? extends NetworkInterceptor<Object>> interceptorList) {
        interceptors.addAll(interceptorList);
    }

    /**
     * This and the other log setters write into whichever LogConfig is current, so values set
     * before setLogConfig are lost with the replaced object.
     */
    public final void setEventSource(String eventSource) {
        logConfig.setEventSource(eventSource);
    }

    public final void setGaClientId(String gaClientId) {
        logConfig.setGaClientId(gaClientId);
    }

    public final void setGaSessionId(String gaSessionId) {
        logConfig.setGaSessionId(gaSessionId);
    }

    public final void setLogConfig(LogConfig logConfig) {
        ConfigProvider.logConfig = logConfig;
    }

    public final void setLoggingEnable(boolean loggingEnable) {
        logConfig.setLoggingEnable(loggingEnable);
    }

    public final void setMriSessionId(String mriSessionId) {
        logConfig.setMriSessionId(mriSessionId);
    }

    public final void setNetworkConfig(DefaultConfig networkConfig) {
        ConfigProvider.networkConfig = networkConfig;
    }

    static {
        networkConfig = new DefaultConfig();
        logConfig = new LogConfig();
        interceptors = new ArrayList<>();
        convertors = CollectionsKt.mutableListOf(new JsonConverter[]{new DefaultJsonConverter()});
    }
}
