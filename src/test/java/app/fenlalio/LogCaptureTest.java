/*
 * Robolectric tests of network log capture and upload. Requests go through RequestFactory to a
 * MockWebServer, and captured exchanges and UX events are stored through LogDatabase's DAO. The
 * sync utilities or the periodic alarm receiver then upload them to the StandIns log collector,
 * whose batches and headers are checked. Each test clears both tables and notes how many batches
 * the shared collector already holds, so uploads() sees only its own. Size limits on logs and
 * stored rows are also covered.
 */
package app.fenlalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.events.EventLog;
import app.privanor.LogsNetworkUtil;

import dao.LogDao;

import entity.LogEntry;

import in.redbus.networkmodule.HttpMethod;
import in.redbus.networkmodule.RequestFactory;
import in.redbus.networkmodule.RequestPojo;
import in.redbus.networkmodule.config.ConfigProvider;
import in.redbus.networkmodule.fenlalio.network.periodic.LogPeriodicAlarmReceiver;
import in.redbus.tintin.loginspector.storage.LogDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import sync.SyncManager;
import standins.LogCollector;
import standins.StandIns;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final LogCollector collector = StandIns.logCollector();
    private final MockWebServer api = new MockWebServer();
    private LogDao dao;
    private int uploadedBefore;

    @Before
    public void enableLogging() throws Exception {
        // The GA client id set here later appears as the Ga-clientid header on uploaded batches.
        ConfigProvider.INSTANCE.setLoggingEnable(true);
        ConfigProvider.INSTANCE.setGaClientId("ga-1");
        api.start();
        dao = LogDatabase.getInstance(application).logDao();
        // The tables are cleared through onBackground, like every DAO call in these tests, rather
        // than on the test thread.
        onBackground(() -> {
            dao.clearLogs();
            dao.deleteEvents();
            return null;
        });
        // The collector outlives each test, so this count marks where this test's batches begin.
        uploadedBefore = collector.batches().size();
    }

    /** What this test uploaded. */
    private List<JSONArray> uploads() {
        List<JSONArray> batches = collector.batches();
        return batches.subList(uploadedBefore, batches.size());
    }

    @After
    public void stopApi() throws Exception {
        api.shutdown();
    }

    private static <T> T onBackground(Callable<T> work) throws Exception {
        // Each call runs the work on a new single-thread executor and waits up to 10 seconds. A
        // timeout or a failure in the work surfaces as an exception that fails the test.
        return Executors.newSingleThreadExecutor().submit(work).get(10, TimeUnit.SECONDS);
    }

    private static void runSuspending(kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<? super kotlin.Unit>, Object> sync) throws Exception {
        // Drives a suspend function to completion with runBlocking on a background thread, passing
        // its continuation to the given lambda.
        onBackground(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> sync.invoke(continuation)));
    }

    @SuppressWarnings("unchecked")
    private MockResponse request(String path) {
        MockResponse answer = new MockResponse().setBody("{\"ok\":true}");
        api.enqueue(answer);
        Map<String, Object> headers = new HashMap<>();
        headers.put("Authorization", "Bearer secret");
        headers.put("X-App", "unreserved");
        RequestPojo<Object> request = new RequestPojo.Builder<Object>(HttpMethod.GET, api.url(path).toString())
                .headers(headers).responseType(JSONObject.class).build();
        RequestFactory.createAndExecute(request, response -> { });
        return answer;
    }

    @Test
    public void anExchangeIsStoredThenUploadedWithTheConfigHeaders() throws Exception {
        MockResponse answer = request("/v1/routes");

        Await.until("the uploaded log", () -> !uploads().isEmpty());
        JSONObject log = uploads().get(0).getJSONObject(0).getJSONObject("Payload");
        JSONObject request = log.getJSONObject("Request");
        assertTrue(request.getString("url").endsWith("/v1/routes"));
        assertEquals("GET", request.getString("requestMethod"));
        assertEquals(200, request.getInt("statusCode"));
        // The expected size is the body length plus the length of the reply headers' text. The
        // body "{\"ok\":true}" alone counts 11 characters.
        assertEquals("{\"ok\":true}".length() + answer.getHeaders().toString().length(), request.getLong("responseSize"));
        // The Authorization value is replaced by the mask string, while X-App passes unchanged.
        assertEquals("██", request.getJSONObject("requestHeader").getString("Authorization"));
        assertEquals("unreserved", request.getJSONObject("requestHeader").getString("X-App"));
        assertEquals("{\"ok\":true}", log.getJSONObject("Response").getString("responseBody"));
        assertEquals("Android", log.getString("EventSource"));
        // The batch headers at index uploadedBefore belong to this test's first upload.
        assertEquals("ga-1", collector.batchHeaders().get(uploadedBefore).get("Ga-clientid"));
        assertEquals("true", collector.batchHeaders().get(uploadedBefore).get("logApi"));
        // Once uploaded, the stored log row is deleted.
        assertTrue(onBackground(dao::getLogs).isEmpty());
    }

    @Test
    public void aUxEventIsStoredThenUploadedUnderPayload() throws Exception {
        Bundle data = new Bundle();
        data.putString("uxEventType", "click");
        data.putString("page", "home");
        data.putString("seat", "12A");

        // uxEventType and page are lifted to the top level as uxEType and page. The remaining keys
        // go into uxEBody, and BusUn and reqTime are added.
        EventsDataProcessor.INSTANCE.processEventsLogs("seat_selected", data);
        Await.until("the stored event", () -> {
            try {
                // onBackground throws a checked exception that the polling lambda cannot declare,
                // so it is wrapped in an AssertionError.
                return onBackground(dao::getEvents).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject event = new JSONObject(onBackground(dao::getEvents).get(0).event);
        assertEquals("seat_selected", event.getString("uxEName"));
        assertEquals("12A", event.getJSONObject("uxEBody").getString("seat"));
        assertFalse(event.getJSONObject("uxEBody").has("page"));
        assertEquals("click", event.getString("uxEType"));
        assertEquals("home", event.getString("page"));
        assertEquals("BUS", event.getString("BusUn"));
        assertTrue(event.has("reqTime"));

        // syncEvents uploads the stored events as one batch of Type "UX Events" with the events
        // under Payload, then empties the table.
        runSuspending(continuation -> new EventsUtil().syncEvents(continuation));

        Await.until("the uploaded events", () -> !uploads().isEmpty());
        JSONObject batch = uploads().get(0).getJSONObject(0);
        assertEquals("UX Events", batch.getString("Type"));
        assertEquals("seat_selected", batch.getJSONArray("Payload").getJSONObject(0).getString("uxEName"));
        assertTrue(onBackground(dao::getEvents).isEmpty());
    }

    @Test
    public void nothingIsStoredWithLoggingOffAndUploadsAreNeverStored() throws Exception {
        request("/v1/first");
        Await.until("the first upload", () -> uploads().size() == 1);
        ConfigProvider.INSTANCE.setLoggingEnable(false);
        request("/v1/second");
        Await.until("the second request", () -> api.getRequestCount() == 2);
        // Gives any late capture or upload time to appear before asserting that none did.
        Thread.sleep(500);

        assertEquals(1, uploads().size());
        // A single batch with a single entry shows that the upload request itself was not captured
        // as a log, and neither was the request made with logging off.
        assertEquals(1, uploads().get(0).length());
        assertTrue(onBackground(dao::getLogs).isEmpty());
    }

    @Test
    public void theAlarmUploadsLogsAndEventsAndRearms() throws Exception {
        onBackground(() -> {
            // Seeds one log row and one event row directly, so the receiver has something in each
            // table.
            dao.insert(new LogEntry("{\"Payload\":{\"Request\":{\"url\":\"stored\"}}}"));
            dao.insert(new EventLog("{\"uxEName\":\"stored\"}"));
            return null;
        });

        // Calling onReceive directly runs the receiver without waiting for a real alarm. Each
        // table uploads as its own batch, hence two.
        new LogPeriodicAlarmReceiver().onReceive(application, new Intent());

        Await.until("both uploads", () -> uploads().size() == 2);
        assertTrue(onBackground(dao::getLogs).isEmpty());
        assertTrue(onBackground(dao::getEvents).isEmpty());
        assertTrue(SyncManager.INSTANCE.getEnabled());
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Looks through the scheduled alarms for one whose saved intent targets the receiver
            // class, which proves the next alarm was armed.
            armed |= LogPeriodicAlarmReceiver.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(armed);
    }

    @Test
    public void anOversizedLogDropsItsHeadersAndBodies() throws Exception {
        Request request = new Request.Builder().url("https://api.example/big").header("X-App", "unreserved")
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        Response response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create("", null)).build();
        // 3 * 1024 * 1024 gives 3,145,728 characters. With a response that size, headers and
        // bodies are dropped but the url is kept.
        String big = "x".repeat(3 * 1024 * 1024);

        JSONObject log = LogDataProcessor.INSTANCE.getLogJson(request, response, big).getJSONObject("Payload");

        assertFalse(log.getJSONObject("Request").has("requestHeader"));
        assertFalse(log.getJSONObject("Request").has("requestBody"));
        assertFalse(log.getJSONObject("Response").has("responseBody"));
        assertEquals("https://api.example/big", log.getJSONObject("Request").getString("url"));
    }

    @Test
    public void aRowTooBigToReadEmptiesTheTable() throws Exception {
        onBackground(() -> {
            // A single stored row of 3,145,728 characters.
            dao.insert(new LogEntry("x".repeat(3 * 1024 * 1024)));
            return null;
        });

        runSuspending(continuation -> new LogsNetworkUtil().syncLogs(continuation));
        Thread.sleep(500);

        assertTrue(onBackground(() -> dao.getLogs().isEmpty()));
        // Per these assertions, syncLogs leaves the table empty and uploads nothing when the row
        // is this large.
        assertTrue(uploads().isEmpty());
    }
}
