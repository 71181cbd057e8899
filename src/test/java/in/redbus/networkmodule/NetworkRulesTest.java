/*
 * Unit tests for the network module's helpers and request rules. They cover parsing cache headers
 * into CacheEntry expiry times, reading the charset from the content type, filling path and query
 * parameters, and how the builder clamps retries and drops null headers. They also check the order
 * in which the global and per-request interceptors run. Only the interceptor test uses the
 * network, through its own MockWebServer.
 */
package in.redbus.networkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.network.HttpHeaderUtils;
import app.network.NetworkHelper;
import app.network.NetworkInterceptor;

import cache.CacheEntry;

import in.redbus.networkmodule.config.ConfigProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    /**
     * Builds a header map from name and value pairs. The names are lower-case, as the helpers
     * under test receive them.
     */
    private static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void cacheHeadersSetTheExpiryTimes() {
        long before = System.currentTimeMillis();
        CacheEntry revalidateLater = HttpHeaderUtils.parseCacheHeaders(
                headers("cache-control", "max-age=60, stale-while-revalidate=30", "etag", "v1"), new byte[0]);
        // The soft TTL is max-age: 60 s is 60,000 ms after receipt. The hard TTL adds
        // stale-while-revalidate: 60 + 30 s gives 90,000 ms.
        assertEquals(60_000, revalidateLater.softTtl - revalidateLater.receivedTime);
        assertEquals(90_000, revalidateLater.ttl - revalidateLater.receivedTime);
        assertEquals("v1", revalidateLater.etag);

        CacheEntry mustRevalidate = HttpHeaderUtils.parseCacheHeaders(
                headers("cache-control", "max-age=60, stale-while-revalidate=30, must-revalidate"), new byte[0]);
        // must-revalidate removes the stale window, so both expiry times are equal.
        assertEquals(mustRevalidate.softTtl, mustRevalidate.ttl);

        CacheEntry fromExpires = HttpHeaderUtils.parseCacheHeaders(headers(
                "date", "Wed, 16 Dec 2026 10:00:00 GMT", "expires", "Wed, 16 Dec 2026 10:05:00 GMT"), new byte[0]);
        // Without max-age, Expires minus Date (five minutes, 300,000 ms) is added to the local
        // receive time. The check below shows that time comes from the local clock.
        assertEquals(300_000, fromExpires.ttl - fromExpires.receivedTime);
        assertTrue(fromExpires.receivedTime >= before);

        // no-cache makes the parser return null, so there is no entry to cache.
        assertNull(HttpHeaderUtils.parseCacheHeaders(headers("cache-control", "max-age=60, no-cache"), new byte[0]));
    }

    @Test
    public void charsetComesFromTheContentType() {
        assertEquals("UTF-8", NetworkHelper.getCharset(headers("content-type", "text/html; charset=UTF-8"), "ISO-8859-1"));
        // Without a charset parameter, or without a content-type at all, the given default is
        // returned.
        assertEquals("ISO-8859-1", NetworkHelper.getCharset(headers("content-type", "text/html"), "ISO-8859-1"));
        assertEquals("ISO-8859-1", NetworkHelper.getCharset(headers(), "ISO-8859-1"));
    }

    @Test
    public void urlParametersAreFilledIn() {
        Map<String, Object> path = new HashMap<>();
        path.put("id", 42);
        path.put("leg", null);
        // A null value is filled in as the literal text "null".
        assertEquals("https://api.example/routes/42/null", HttpHeaderUtils.replacePathParams("https://api.example/routes/{id}/{leg}", path));

        Map<String, Object> query = new LinkedHashMap<>();
        query.put("from", "Pune");
        query.put("to", "Goa Beach");
        // LinkedHashMap keeps insertion order, so the output order is fixed. New pairs join the
        // existing query with "&", and a space is encoded as %20.
        assertEquals("https://api.example/search?page=1&from=Pune&to=Goa%20Beach",
                HttpHeaderUtils.appendQueryParams("https://api.example/search?page=1", query));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestsClampRetriesAndDropNullHeaders() {
        RequestPojo.Builder<Object> builder = new RequestPojo.Builder<>(HttpMethod.GET, "https://api.example/");
        builder.retryCount = -2;
        Map<String, Object> headers = new HashMap<>();
        headers.put("kept", "yes");
        headers.put("dropped", null);
        RequestPojo<Object> request = builder.headers(headers).build();

        // A negative retry count is clamped up to 0.
        assertEquals(0, request.retryCount);
        assertEquals(0.0, request.getRetryStepSize(), 0);
        assertEquals(1, request.getHeaders().size());
        assertFalse(request.getHeaders().containsKey("dropped"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestInterceptorsRunInOrderAndResponseOnesInReverse() throws Exception {
        List<String> calls = new ArrayList<>();
        // Sets the global interceptor on the ConfigProvider singleton; it is not reset here.
        ConfigProvider.INSTANCE.setDefaultInterceptor(recorder("global", calls));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        RequestPojo.Builder<Object> builder = new RequestPojo.Builder<Object>(HttpMethod.GET, server.url("/").toString())
                .responseType(JSONObject.class);
        builder.interceptors.add(recorder("own", calls));
        List<NetworkResponse<Object>> delivered = new ArrayList<>();

        RequestFactory.createAndExecute(builder.build(), delivered::add);
        Await.until("the delivery", () -> !delivered.isEmpty());
        server.shutdown();

        // Requests pass the global interceptor first and then the request's own. Responses pass
        // them in reverse, so the global one sees the response last.
        assertEquals(List.of("request global", "request own", "response own", "response global"), calls);
    }

    private static NetworkInterceptor<Object> recorder(String name, List<String> calls) {
        return new NetworkInterceptor<Object>() {
            @Override
            public NetworkResponse<Object> interceptResponse(NetworkResponse<Object> response) {
                calls.add("response " + name);
                return response;
            }

            @Override
            public RequestPojo<Object> interceptRequest(RequestPojo<Object> request) {
                calls.add("request " + name);
                return request;
            }
        };
    }
}
