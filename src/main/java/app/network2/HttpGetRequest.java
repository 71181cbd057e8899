/*
 * Sends one HTTPS GET request. The constructor fixes the URL and query parameters, addHeader
 * collects request headers, and execute builds the final URL, sends the request and returns the
 * status code with the body decoded as UTF-8. Each execute opens and closes its own connection, so
 * the same instance can be executed again.
 */
package app.network2;

import g2.f_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetRequest {
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final String url;

    public HttpGetRequest(String url, Map<String, String> params) {
        this.headers = new HashMap();
        this.url = url;
        this.params = params;
    }

    /**
     * Returns this so calls can be chained; adding a key that is already present replaces the
     * earlier value.
     */
    public HttpGetRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    /**
     * Joins entries as key=value with & between them, in the map's iteration order, appending keys
     * and values as given with no encoding; a null value becomes an empty string. For example,
     * {a=1, b=null} gives "a=1&b=", and an empty map gives "".
     */
    private String buildQuery(Map<String, String> data) {
        StringBuilder query = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
        if (!it.hasNext()) {
            return "";
        }
        Map.Entry<String, String> entry = it.next();
        StringBuilder valueBuilder = new StringBuilder();
        valueBuilder.append(entry.getKey());
        valueBuilder.append("=");
        String value = entry.getValue() != null ? entry.getValue() : "";
        valueBuilder.append(value);
        query.append(valueBuilder.toString());

        while (it.hasNext()) {
            Map.Entry<String, String> nextEntry = it.next();
            StringBuilder nextBuilder = new StringBuilder();
            nextBuilder.append("&");
            nextBuilder.append(nextEntry.getKey());
            nextBuilder.append("=");
            String nextValue = nextEntry.getValue() != null ? nextEntry.getValue() : "";
            nextBuilder.append(nextValue);
            query.append(nextBuilder.toString());
        }
        return query.toString();
    }

    private String appendQuery(String url, Map<String, String> data) {
        String param = buildQuery(data);
        if (param.isEmpty()) {
            return url;
        }
        StringBuilder s = new StringBuilder();
        s.append(url);
        String separator = "";
        // For example, with param a=1, "h/p" becomes "h/p?a=1", "h/p?x=2" becomes "h/p?x=2&a=1",
        // and "h/p?x=2&" becomes "h/p?x=2&a=1" with no doubled separator.
        if (url.contains("?")) {
            if (!url.endsWith("&")) {
                separator = "&";
            }
            s.append(separator);
        } else {
            s.append("?");
        }
        s.append(param);
        return s.toString();
    }

    private String readStream(InputStream stream) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        char[] rawBuffer = new char[8192];
        StringBuilder buffer = new StringBuilder();
        while (true) {
            int read = reader.read(rawBuffer);
            // read returns -1 only at end of stream; otherwise only the first read characters of
            // the buffer hold new data.
            if (read != -1) {
                buffer.append(rawBuffer, 0, read);
            } else {
                return buffer.toString();
            }
        }
    }

    public HttpResponse execute() throws IOException {
        InputStream inputStream = null;
        String response = null;
        HttpsURLConnection con = null;
        try {
            String requestUrl = appendQuery(this.url, this.params);
            f_2.f().i("GET Request URL: " + requestUrl);
            // The cast requires an https URL, because any other scheme yields a connection that is
            // not an HttpsURLConnection and the cast throws ClassCastException.
            con = (HttpsURLConnection) new URL(requestUrl).openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                con.addRequestProperty(header.getKey(), header.getValue());
            }
            con.connect();
            int statusCode = con.getResponseCode();
            // For status codes of 400 and above, getInputStream throws an IOException, so an error
            // response leaves execute as an exception rather than as a returned HttpResponse.
            inputStream = con.getInputStream();
            if (inputStream != null) {
                response = readStream(inputStream);
            }
            return new HttpResponse(statusCode, response);
        } finally {
            // Runs on success and on failure alike, closing the stream before the connection is
            // released.
            if (inputStream != null) {
                inputStream.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
