/*
 * Holds one finished HTTP exchange's status code and body text, both fixed at construction.
 */
package app.network2;

public class HttpResponse {
    public final int statusCode;
    public final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
