/*
 * Wraps a Retrofit response whose body is a String and exposes its status, headers, success flag
 * and body.
 */
package transport;

import app.network.NetworkHelper;

import java.util.Map;

import retrofit2.Response;

public class TransportResponse {
    private final Response<String> response;

    public TransportResponse(Response<String> response) {
        this.response = response;
    }

    public int statusCode() {
        return response.code();
    }

    /**
     * Header names in lower case, each with its first value.
     */
    public Map<String, String> headers() {
        return NetworkHelper.extractHeaders(response);
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public String body() {
        // Retrofit gives a null body for unsuccessful responses, and that becomes the empty string
        // here.
        return response.body() != null ? response.body() : "";
    }
}
