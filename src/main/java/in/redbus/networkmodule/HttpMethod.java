/*
 * The request methods NetworkCall tells apart: GET, and POST with a JSON body.
 */
package in.redbus.networkmodule;

public enum HttpMethod {
    GET,
    POST
}
