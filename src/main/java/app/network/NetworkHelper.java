/*
 * Links the transport layer to callers. It converts transport responses into NetworkResponse
 * objects through the configured converters, writes cacheable GET responses to the file cache on a
 * background thread, and hands results and errors to a ResponseDelivery on the request's observer
 * executor. It also logs calls when the network config is in debug mode. Cache writes rely on
 * extractHeaders producing lower-case keys, which getCharset and HttpHeaderUtils.parseCacheHeaders
 * look up. Response interceptors run before delivery, on the calling thread.
 */
package app.network;

import cache.CacheEntry;

import executor.ExecutorHolder;

import in.redbus.networkmodule.FileCacheProvider;
import in.redbus.networkmodule.HttpMethod;
import in.redbus.networkmodule.JsonConverter;
import in.redbus.networkmodule.NetworkResponse;
import in.redbus.networkmodule.RequestPojo;
import in.redbus.networkmodule.ResponseDelivery;
import in.redbus.networkmodule.config.ConfigProvider;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Response;

import transport.TransportResponse;

public class NetworkHelper {

    public static String decodeString(byte[] data, String charset) {
        String decoded;
        try {
            // An unknown charset name falls back to the platform default charset instead of
            // failing.
            decoded = new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            decoded = new String(data);
        }
        return decoded;
    }

    public static <T> void cacheInBackground(Response<String> response, RequestPojo<T> requestPojo) {
        // Only GET responses are cached, and only once a file cache exists; the write itself runs
        // off the calling thread.
        if (requestPojo.requestMethod == HttpMethod.GET && FileCacheProvider.getFileCache() != null) {
            ExecutorHolder.getInstance().background().execute(() -> writeToCache(response, requestPojo));
        }
    }

    public static <T> T convertResponse(String contentType, String content, Class<T> tClass, Type type) throws JSONException {
        List<JsonConverter> convertors = ConfigProvider.INSTANCE.getConvertors();
        // Converters are tried in configured order and the first non-null result wins; null means
        // none accepted the content.
        for (JsonConverter converter : convertors) {
            Object convertValue = converter.convert(contentType, content, tClass, type);
            if (convertValue != null) {
                return (T) convertValue;
            }
        }
        return null;
    }

    /**
     * Converts the transport response to a network response, converting the body
     * when the request declares a response type.
     *
     * @param response transport response
     * @param requestPojo originating request
     * @throws JSONException
     */
    public static <T> NetworkResponse<T> buildNetworkResponse(TransportResponse response, RequestPojo<T> requestPojo) throws JSONException {
        NetworkResponse<T> myResponse = new NetworkResponse<>();
        myResponse.statusCode = response.statusCode();
        myResponse.headers = response.headers();
        // The body is converted only for a successful response whose request declares a non-void
        // type; in both branches the body text is also stored in the url field.
        if (response.isSuccessful() && (requestPojo.responseType != null && (requestPojo.responseType != void.class && requestPojo.responseType != Void.class))) {
            String stringBody = response.body().toString();
            myResponse.url = stringBody;
            T convertedResponse = convertResponse(myResponse.headers.get("content-type"), stringBody, requestPojo.responseType, requestPojo.responseGenericType);
            myResponse.setBody(convertedResponse);
        } else {
            myResponse.url = response.body().toString();
        }
        return myResponse;
    }

    private static String prettyPrintBody(Response response) {
        String jsonRequest = "";
        try {
            // Returns an empty string for a missing response or body, and the raw text when the
            // body is not a JSON object or array or fails to parse.
            if (response != null && response.body() != null) {
                jsonRequest = response.body().toString();
                Object json = new JSONTokener(response.body().toString()).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject jsonObject = new JSONObject(response.body().toString());
                    // Indents nested JSON by four spaces for the debug log.
                    jsonRequest = jsonObject.toString(4);
                } else if (json instanceof JSONArray) {
                    JSONArray jsonArray = new JSONArray(response.body().toString());
                    jsonRequest = jsonArray.toString(4);
                }
            }
        } catch (Exception e) {
        }
        return jsonRequest;
    }

    /**
     * Extract the filename from complete url.
     *
     * @param requestPojo
     */
    public static String getRequestFileName(RequestPojo requestPojo) {
        String path = requestPojo.completeUrl;
        // Takes everything after the last slash, so /api/routes?day=1 gives routes?day=1; a URL
        // with no slash is used whole.
        String cacheFileName = path.substring(path.lastIndexOf('/') + 1);
        return cacheFileName;
    }


    private static void writeToCache(Response response, RequestPojo requestPojo) {
        Map<String, String> headers = extractHeaders(response);
        String requestBody = (String) response.body();

        String filename = getRequestFileName(requestPojo);
        // Body bytes are encoded with the response charset, or ISO-8859-1 when none is declared or
        // the declared one is unknown.
        Charset charset;
        try {
            charset = Charset.forName(getCharset(headers, "ISO-8859-1"));
        } catch (IllegalArgumentException e) {
            charset = Charset.forName("ISO-8859-1");
        }
        CacheEntry cacheEntry = HttpHeaderUtils.parseCacheHeaders(headers, requestBody.getBytes(charset));
        // A null entry means no-cache or no-store; an entry whose ttl is not in the future is
        // skipped, including one with no expiry headers and ttl 0.
        if (cacheEntry != null && cacheEntry.ttl > System.currentTimeMillis()) {
            FileCacheProvider.getFileCache().put(filename, cacheEntry, FileCacheProvider.getFileCache().getDirectory());
        }
    }


    private static <T> void deliverErrorOnMainThread(ResponseDelivery<T> responseDelivery, Throwable exception) {
        // Same as deliverError; it serves as the task handed to the observer executor.
        deliverError(responseDelivery, exception);
    }

    private static <T> void deliverError(ResponseDelivery<T> responseDelivery, Throwable exception) {
        // With no delivery target the error is dropped; the response carries only the exception.
        if (responseDelivery != null) {
            NetworkResponse<T> response = new NetworkResponse<>();
            response.exception = exception;
            responseDelivery.deliver(response);
        }
    }

    public static <T> void deliverErrorAsync(ResponseDelivery<T> responseDelivery, RequestPojo<T> request, Throwable throwable) {
        if (responseDelivery == null || request == null)
            return;

        // Errors go through the observer executor when the request has one, and are otherwise
        // delivered at once on the calling thread.
        if (request.observerThreadExecutor != null) {
            request.observerThreadExecutor.execute(() -> deliverErrorOnMainThread(responseDelivery, throwable));
        } else {
            deliverError(responseDelivery, throwable);
        }
    }

    private static <T> void deliverResponseOnMainThread(ResponseDelivery<T> responseDelivery, NetworkResponse<T> response) {
        if (responseDelivery != null) {
            responseDelivery.deliver(response);
        }
    }

    public static void deliverResponseAsync(RequestPojo request, NetworkResponse response, ResponseDelivery responseDelivery) {
        // A response is delivered only when an observer executor exists; interceptors run here,
        // before the hand-off.
        if (request != null && request.observerThreadExecutor != null && response != null) {
            NetworkResponse interceptedResponse = applyInterceptors(request.getInterceptors(), response);
            request.observerThreadExecutor.execute(() -> deliverResponseOnMainThread(responseDelivery, interceptedResponse));
        }
    }

    /**
     * Retrieve the charset from the content-type header.
     * If no charset is set, the given default charset is returned.
     *
     * @param headers response headers
     * @param defaultCharset charset used when none is found
     * @return charset
     */
    public static String getCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers.get("content-type");
        if (contentType != null) {
            String[] params = contentType.split(";", 0);
            // Index 0 is the media type, so the scan starts at 1; "application/json;
            // charset=utf-8" yields utf-8. The name match is case-sensitive and the value is
            // returned as written.
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=", 0);
                if (pair.length == 2 && pair[0].equals("charset")) {
                    return pair[1];
                }
            }
        }
        return defaultCharset;
    }

    /**
     * Extracts the headers from response.
     *
     * @param response
     */
    public static <T> Map<String, String> extractHeaders(Response response) {
        // create a sorted key map for all the headers to be set.
        Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        //handle response headers
        Map<String, List<String>> headerEntry = response.headers().toMultimap();
        // convert to Map<String,String>
        for (Map.Entry<String, List<String>> entry : headerEntry.entrySet()) {
            // Lower-cased keys in a case-insensitive map are found by both exact and mixed-case
            // lookups.
            String headerKey = entry.getKey().toLowerCase(Locale.US);
            List<String> listValues = entry.getValue();
            // Only the first value of a repeated header is kept; headers with no values are
            // skipped.
            if (listValues != null && listValues.size() > 0) {
                // choose the first header value from the list since
                // our response object has String headerMap
                headerMap.put(headerKey, listValues.get(0));
            }
        }
        return headerMap;
    }

    /**
     * Log exception in case of request failed
     *
     * @param request
     * @param throwable
     */
    public static void logFailure(Call request, Throwable throwable) {
        // Logs only in debug mode, and only when a call is given.
        if (ConfigProvider.INSTANCE.getNetworkConfig().isDebug()) {
            if (request != null) {
                android.util.Log.d(" NETWORK LOG ", "=========== Request Start ==================");
                android.util.Log.d("NETWORK LOG ", "Request Url : " + request.request().url());
                android.util.Log.d("NETWORK LOG ", "Request Request Headers : " + request.request().headers());
                android.util.Log.d("NETWORK LOG ", "Request Request body : " + request.request().body());
                android.util.Log.d("NETWORK LOG ", "Error Details : " + throwable.getLocalizedMessage());
                android.util.Log.d(" NETWORK LOG ", "=========== Request End ==================");
            }

        }
    }

    /**
     * Log response and its headers to console
     *
     * @param request
     * @param response
     */
    public static void logResponse(Call request, Response response) {
        // Runs only in debug mode; the body is pretty-printed when it parses as JSON.
        if (ConfigProvider.INSTANCE.getNetworkConfig().isDebug()) {
            String printResponse = prettyPrintBody(response);
            android.util.Log.d(" NETWORK LOG ", "=========== Request Start ==================");
            android.util.Log.d("NETWORK LOG ", "Request Url : " + request.request().url());
            android.util.Log.d("NETWORK LOG ", "Request Request Headers : " + request.request().headers());
            android.util.Log.d("NETWORK LOG ", "Request Request body : " + request.request().body());
            android.util.Log.d("NETWORK LOG ", "Request response : " + printResponse);
            android.util.Log.d("NETWORK LOG ", "Request response Headers: " + response.raw().headers());
            android.util.Log.d(" NETWORK LOG ", "=========== Request End ==================");
        }
    }

    public static NetworkResponse applyInterceptors(List<NetworkInterceptor> interceptors, NetworkResponse response) {
        // Walks the list from last to first, feeding each interceptor the previous output; for [A,
        // B] the result is A(B(response)), and an empty list returns the response unchanged.
        for (int i = interceptors.size() -1; i > -1; i--) {
            NetworkInterceptor current = interceptors.get(i);
            response = current.interceptResponse(response);
        }

        return response;
    }
}
