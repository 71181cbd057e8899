package standins;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the pull-push server (it can't be reached from here), over HTTP on 127.0.0.1. It
 * holds the pushes queued for each device and hands them out on "get" until "markrecved" marks
 * them received; "isrecved" answers from what was marked.
 */
public final class PushServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Map<String, JSONObject>> pushesByDevice = new LinkedHashMap<>();
    private final Map<String, Set<String>> receivedByDevice = new LinkedHashMap<>();

    public PushServer() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The base URL, ending in '/', as the PUSHAMPLIFY_SERVER setting takes it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Queues a push for a device; its "__pa_uniqid" names it. */
    public synchronized void queuePush(String deviceId, JSONObject push) {
        pushesByDevice.computeIfAbsent(deviceId, key -> new LinkedHashMap<>()).put(push.optString("__pa_uniqid"), push);
    }

    public synchronized Set<String> received(String deviceId) {
        return new LinkedHashSet<>(receivedByDevice.getOrDefault(deviceId, new LinkedHashSet<>()));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            switch (url.encodedPath()) {
                case "/get":
                    String deviceId = url.queryParameter("deviceid");
                    JSONArray pending = new JSONArray();
                    Set<String> received = receivedByDevice.getOrDefault(deviceId, new LinkedHashSet<>());
                    for (Map.Entry<String, JSONObject> push : pushesByDevice.getOrDefault(deviceId, new LinkedHashMap<>()).entrySet()) {
                        if (!received.contains(push.getKey())) {
                            pending.put(push.getValue());
                        }
                    }
                    return ok(new JSONObject().put("status", "success").put("push_data", pending));
                case "/isrecved":
                    boolean isReceived = receivedByDevice.getOrDefault(url.queryParameter("deviceid"), new LinkedHashSet<>())
                            .contains(url.queryParameter("uniqid"));
                    return ok(new JSONObject().put("status", "success").put("received", isReceived));
                case "/markrecved":
                    JSONObject receipt = new JSONObject(request.getBody().readUtf8());
                    receivedByDevice.computeIfAbsent(receipt.getString("deviceid"), key -> new LinkedHashSet<>())
                            .add(receipt.getString("uniqid"));
                    return ok(new JSONObject().put("status", "success"));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private static MockResponse ok(JSONObject body) {
        return new MockResponse().setBody(body.toString());
    }
}
