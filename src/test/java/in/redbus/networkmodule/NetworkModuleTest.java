package in.redbus.networkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.network2.HttpGetRequest;
import app.network2.HttpResponse;

import in.redbus.networkmodule.config.ConfigProvider;
import in.redbus.networkmodule.config.DefaultConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class NetworkModuleTest {
    private final MockWebServer server = new MockWebServer();
    private final List<NetworkResponse<Object>> delivered = new ArrayList<>();
    private final List<Boolean> deliveredOnMain = new ArrayList<>();

    /**
     * Target type for converting a JSON object body. The test reads its public fields directly.
     */
    public static class Route {
        public String from;
        public int seats;
    }

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Appends each delivery and, at the same index in deliveredOnMain, whether it arrived on the
     * main looper.
     */
    private final ResponseDelivery<Object> delivery = response -> {
        delivered.add(response);
        deliveredOnMain.add(Looper.myLooper() == Looper.getMainLooper());
    };

    @SuppressWarnings("unchecked")
    private RequestPojo.Builder<Object> builder(HttpMethod method, String path) {
        return new RequestPojo.Builder<Object>(method, server.url(path).toString());
    }

    /**
     * Returns delivered.get(0), so a list that was not cleared hands back an earlier response.
     */
    private NetworkResponse<Object> send(RequestPojo request) {
        RequestFactory.createAndExecute(request, delivery);
        Await.until("a delivery", () -> !delivered.isEmpty());
        return delivered.get(0);
    }

    @Test
    public void getReachesServerAsBuiltAndConvertsTheBody() throws Exception {
        // The three responses are used in order by the three sends below.
        server.enqueue(new MockResponse().setBody("{\"city\":\"Pune\"}"));
        server.enqueue(new MockResponse().setBody("[1,2]"));
        server.enqueue(new MockResponse().setBody("{\"from\":\"Goa\",\"seats\":3}"));
        Map<String, Object> headers = new HashMap<>();
        headers.put("X-Channel", "app");
        headers.put("X-Dropped", null);
        Map<String, Object> query = new HashMap<>();
        query.put("lang", "en");
        RequestPojo request = builder(HttpMethod.GET, "/routes/42").headers(headers).responseType(JSONObject.class).build();
        // Query parameters are set on the built request and end up in the path as
        // "/routes/42?lang=en".
        request.queryParams = query;

        NetworkResponse<Object> response = send(request);

        // Waits up to five seconds and returns null if no request arrived.
        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/routes/42?lang=en", recorded.getPath());
        assertEquals("app", recorded.getHeader("X-Channel"));
        assertNull(recorded.getHeader("X-Dropped"));
        assertEquals(200, response.statusCode);
        assertEquals("Pune", ((JSONObject) response.getBody()).getString("city"));
        assertTrue(deliveredOnMain.get(0));

        delivered.clear();
        assertEquals(2, ((JSONArray) send(builder(HttpMethod.GET, "/a").responseType(JSONArray.class).build()).getBody()).length());
        delivered.clear();
        Route route = (Route) send(builder(HttpMethod.GET, "/r").responseType(Route.class).build()).getBody();
        assertEquals("Goa", route.from);
        assertEquals(3, route.seats);
    }

    @Test
    public void postSendsTheBodyAsJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, Object> body = new HashMap<>();
        body.put("seats", 2);

        send(builder(HttpMethod.POST, "/book").requestJsonBody(body).responseType(JSONObject.class).build());

        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", recorded.getMethod());
        assertTrue(recorded.getHeader("Content-Type").startsWith("application/json"));
        assertEquals(2, new JSONObject(recorded.getBody().readUtf8()).getInt("seats"));
    }

    @Test
    public void failuresAreRetriedThenDelivered() throws Exception {
        // A step size of 0.01 shortens the wait between retries. It is set on the ConfigProvider
        // singleton and is not reset here.
        DefaultConfig quickRetries = new DefaultConfig();
        quickRetries.setRetryStepSize(0.01);
        ConfigProvider.INSTANCE.setNetworkConfig(quickRetries);
        // maxRetryAvailable + 1 disconnects: one for the first try and one for each retry.
        for (int i = 0; i <= RequestPojo.maxRetryAvailable; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        }
        RequestPojo.Builder<Object> builder = builder(HttpMethod.GET, "/flaky").responseType(JSONObject.class);
        // Asks for 7 retries; build clamps the count to maxRetryAvailable, as the next assertion
        // checks.
        builder.retryCount = 7;
        RequestPojo request = builder.build();
        assertEquals(RequestPojo.maxRetryAvailable, request.retryCount);

        NetworkResponse<Object> response = send(request);

        // For example, a maximum of 3 retries gives 4 requests.
        assertEquals(1 + RequestPojo.maxRetryAvailable, server.getRequestCount());
        assertTrue(response.exception != null);

        delivered.clear();
        server.enqueue(new MockResponse().setResponseCode(500));
        NetworkResponse<Object> serverError = send(builder(HttpMethod.GET, "/broken").responseType(JSONObject.class).build());
        // A 500 is delivered as an HttpException that carries the status code.
        assertEquals(500, ((HttpException) serverError.exception).code());
    }

    @Test
    public void gzipResponsesArriveAsPlainText() throws Exception {
        Buffer zipped = new Buffer();
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
            sink.writeUtf8("{\"zipped\":true}");
        }
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(zipped));
        Map<String, Object> headers = new HashMap<>();
        // The isZipRequest header is expected to become an Accept-Encoding of gzip on the wire.
        headers.put("isZipRequest", true);

        NetworkResponse<Object> response = send(builder(HttpMethod.GET, "/zipped").headers(headers).responseType(JSONObject.class).build());

        assertEquals("gzip", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Accept-Encoding"));
        assertTrue(((JSONObject) response.getBody()).getBoolean("zipped"));
        // Once the body is decompressed, these headers would describe the compressed bytes, so
        // they are expected to be gone.
        assertFalse(response.headers.containsKey("content-encoding"));
        assertFalse(response.headers.containsKey("content-length"));
    }

    @Test
    public void cacheableGetsAreWrittenToTheFileCache() throws Exception {
        File directory = FileCacheProvider.getFileCache().getDirectory();
        server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=60").setBody("{}"));
        server.enqueue(new MockResponse().setHeader("Cache-Control", "no-store").setBody("{}"));

        send(builder(HttpMethod.GET, "/v1/stops").responseType(JSONObject.class).build());
        // The cache file is named after the last path segment and can be written after delivery,
        // so its existence is awaited.
        Await.until("the cache write", () -> new File(directory, "stops").exists());
        delivered.clear();
        send(builder(HttpMethod.GET, "/v1/fares").responseType(JSONObject.class).build());
        // An absence cannot be awaited, so a fixed wait gives any write time to happen before
        // checking.
        Thread.sleep(200);

        assertFalse(new File(directory, "fares").exists());
    }

    @Test
    public void httpGetRequestReadsStatusAndBodyOverHttps() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("v", "visitor");

        HttpResponse response = new HttpGetRequest("https://" + StandIns.tracker().host() + "/vi/", params).execute();

        assertEquals(200, response.statusCode);
        assertEquals("Pune, India", new JSONObject(response.body).getString("location"));
    }
}
