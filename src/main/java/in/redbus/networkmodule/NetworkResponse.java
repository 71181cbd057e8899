package in.redbus.networkmodule;

import java.util.Map;

public class NetworkResponse<T> {
    public int statusCode;
    /**
     * Response headers with lower-case names.
     */
    public Map<String, String> headers;
    public String url;
    /**
     * Set instead of a body when the request failed.
     */
    public Throwable exception;
    private T body;

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
