package cache;

import java.io.Serializable;
import java.util.Map;

/**
 * A cached response body with the times, taken from its headers, at which it goes stale.
 */
public class CacheEntry implements Serializable {
    public byte[] data;
    public String etag;
    public long serverDate;
    public long lastModified;
    public long ttl;
    public long softTtl;
    public long receivedTime;
    public Map<String, String> responseHeaders;
}
