/*
 * Keeps the application the network module runs in, plus one Retrofit instance per client key,
 * built on first use. init stores the application and points the response file cache at a network
 * folder in the app's cache directory. getRetrofit is synchronized, so two threads asking for the
 * same key cannot both build a client. A key is the request's client tag plus a gzip suffix, so
 * one tag can own two clients, one with a gzip interceptor and one without.
 */
package in.redbus.networkmodule;

import android.app.Application;

import app.fenlalio.LoggingInterceptor;
import app.network.GzipInterceptor;
import app.network.HttpHeaderUtils;

import in.redbus.networkmodule.config.ConfigProvider;
import in.redbus.networkmodule.config.DefaultConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The network module's single instance: holds the application and one HTTP client per client tag.
 */
public class NetworkManagerImpl {
    private static final NetworkManagerImpl instance = new NetworkManagerImpl();
    private final Map<String, Retrofit> clients = new HashMap<>();
    private Application application;

    private NetworkManagerImpl() {
    }

    public static NetworkManagerImpl getInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public void init(Application application) {
        this.application = application;
        FileCacheProvider.setDirectory(new File(application.getCacheDir(), "network"));
    }

    /**
     * Every client captures its exchanges with LoggingInterceptor; requests that
     * HttpHeaderUtils.isZipRequest marks get a client that also unpacks gzip bodies.
     */
    public synchronized Retrofit getRetrofit(RequestPojo<?> request) {
        // A request without headers is never treated as gzip, and isZipRequest is not called for
        // it.
        boolean zip = request.headers != null && HttpHeaderUtils.isZipRequest(request);
        NetworkClientProperties properties = request.networkClientProperty;
        // For the tag "search", a gzip request uses the key "search:gzip" and a plain request uses
        // "search".
        String key = properties.tag + (zip ? ":gzip" : "");
        Retrofit retrofit = clients.get(key);
        if (retrofit == null) {
            // Timeouts are read only when the client is built, so later config changes do not
            // reach an existing client.
            DefaultConfig config = properties.clientConfig != null ? properties.clientConfig : ConfigProvider.INSTANCE.getNetworkConfig();
            // All three timeouts are in seconds; a request timeout of 30 means 30 seconds to
            // connect.
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .connectTimeout(config.getRequestTimeOut(), TimeUnit.SECONDS)
                    .readTimeout(config.getReadTimeOut(), TimeUnit.SECONDS)
                    .writeTimeout(config.getWriteTimeOut(), TimeUnit.SECONDS)
                    .addInterceptor(new LoggingInterceptor());
            if (zip) {
                client.addInterceptor(new GzipInterceptor());
            }
            // Every call carries its complete URL, so the base URL is never used.
            retrofit = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .client(client.build())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
            clients.put(key, retrofit);
        }
        return retrofit;
    }
}
