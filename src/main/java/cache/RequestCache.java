package cache;

import in.redbus.networkmodule.RequestPojo;

/**
 * The cache side of one request, keyed by that request.
 */
public class RequestCache {
    private final RequestPojo<?> request;

    public RequestCache(RequestPojo<?> request) {
        this.request = request;
    }
}
