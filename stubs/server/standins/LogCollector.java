package standins;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the log collector (it can't be reached from here), over HTTP on 127.0.0.1: stores
 * each batch POSTed to it, a JSON array, with the request's headers.
 */
public final class LogCollector extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final List<JSONArray> batches = new ArrayList<>();
    private final List<Headers> batchHeaders = new ArrayList<>();

    public LogCollector() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The URL the log config's logEndPoint takes. */
    public String endPoint() {
        return "http://127.0.0.1:" + server.getPort() + "/api/mri/android";
    }

    public synchronized List<JSONArray> batches() {
        return new ArrayList<>(batches);
    }

    public synchronized List<Headers> batchHeaders() {
        return new ArrayList<>(batchHeaders);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(405);
        }
        try {
            batches.add(new JSONArray(request.getBody().readUtf8()));
            batchHeaders.add(request.getHeaders());
            return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"stored\":true}");
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }
}
