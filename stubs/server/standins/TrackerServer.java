package standins;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the engagement tracker's servers (they can't be reached from here), over HTTPS on
 * 127.0.0.1 with a self-signed certificate. It issues visitor ids (/nv/), answers visitor info
 * (/vi/), records each visitor's events (/mev/) and properties (/mvpr/), merges a visitor into
 * the one known under the same unique id (/id/), and hands out the in-app triggers queued
 * for a visitor (/pm/).
 */
public final class TrackerServer extends Dispatcher {
    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<JSONArray>> events = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private final Map<String, String> visitorByUniqueId = new LinkedHashMap<>();
    private final Map<String, JSONArray> queuedTriggers = new LinkedHashMap<>();

    public TrackerServer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName(loopback.getHostAddress()).build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(loopback, 0);
    }

    /** host:port, as the client's NORDALIA_EVBKSERVER and NORDALIA_VISERVER settings take it. */
    public String host() {
        return "127.0.0.1:" + server.getPort();
    }

    public int port() {
        return server.getPort();
    }

    /** Trusts this server's certificate, for the clients of this process. */
    public SSLSocketFactory trustingSocketFactory() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory();
    }

    /** The names of the events recorded for a visitor, in the order they arrived. */
    public synchronized List<String> eventNames(String visitorId) {
        List<String> names = new ArrayList<>();
        for (JSONArray event : events.getOrDefault(visitorId, new ArrayList<>())) {
            names.add(event.optString(0));
        }
        return names;
    }

    /** The data of the last event of that name recorded for a visitor, or null. */
    public synchronized JSONObject lastEvent(String visitorId, String name) {
        JSONObject data = null;
        for (JSONArray event : events.getOrDefault(visitorId, new ArrayList<>())) {
            if (name.equals(event.optString(0))) {
                data = event.optJSONObject(1);
            }
        }
        return data;
    }

    public synchronized Map<String, Object> properties(String visitorId) {
        return new LinkedHashMap<>(properties.getOrDefault(visitorId, new LinkedHashMap<>()));
    }

    /** Records that this unique id already belongs to a visitor, as if seen on another device. */
    public synchronized void bindUniqueId(String uniqueId, String visitorId) {
        visitorByUniqueId.put(uniqueId, visitorId);
    }

    /** Queues an in-app trigger, handed out on the visitor's next /pm/ poll. */
    public synchronized void queueTrigger(String visitorId, JSONObject trigger) {
        queuedTriggers.computeIfAbsent(visitorId, key -> new JSONArray()).put(trigger);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String visitorId = url.queryParameter("v");
        try {
            switch (url.encodedPath()) {
                case "/nv/":
                    return ok(newVisitorId());
                case "/vi/":
                    return ok(new JSONObject().put("location", "Pune, India").put("ip", "127.0.0.1").toString());
                case "/mev/":
                    events.computeIfAbsent(visitorId, key -> new ArrayList<>()).add(decode(url.queryParameter("data")));
                    return ok("1");
                case "/mvpr/":
                    JSONArray property = decode(url.queryParameter("data"));
                    properties.computeIfAbsent(visitorId, key -> new LinkedHashMap<>()).put(property.getString(0), property.get(1));
                    return ok("1");
                case "/id/":
                    return ok(identify(visitorId, url.queryParameterValues("u")).toString());
                case "/pm/":
                    JSONArray triggers = queuedTriggers.remove(visitorId);
                    return ok(triggers == null ? "" : triggers.toString());
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    /**
     * The visitor becomes the one its first unique id is known under; an unknown unique id is
     * recorded for this visitor.
     */
    private JSONObject identify(String visitorId, List<String> uniqueIds) throws JSONException {
        if (uniqueIds.isEmpty()) {
            return new JSONObject().put("result", "failure");
        }
        String known = visitorByUniqueId.get(uniqueIds.get(0));
        String merged = known != null ? known : visitorId;
        for (String uniqueId : uniqueIds) {
            visitorByUniqueId.put(uniqueId, merged);
        }
        return new JSONObject().put("result", "success").put("vid", merged);
    }

    private String newVisitorId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }

    private static JSONArray decode(String data) throws JSONException {
        return new JSONArray(new String(Base64.getUrlDecoder().decode(data), java.nio.charset.StandardCharsets.UTF_8));
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }
}
