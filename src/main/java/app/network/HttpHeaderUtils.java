/*
 * Static helpers for request and response metadata. They read a flag from a request's header map,
 * turn response headers into a cache entry with soft and hard expiry times, parse HTTP dates, and
 * fill path placeholders and query parameters into a URL. Header lookups use lower-case names,
 * matching the map that NetworkHelper.extractHeaders builds.
 */
package app.network;

import android.net.Uri;

import cache.CacheEntry;

import in.redbus.networkmodule.RequestPojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpHeaderUtils {

    public static boolean isZipRequest(RequestPojo requestPojo) {
        // True only when the entry exists and holds a Boolean; a string value such as "true"
        // counts as false.
        if (requestPojo.headers.containsKey("isZipRequest") && requestPojo.headers.get("isZipRequest") instanceof Boolean) {
            return (boolean) requestPojo.headers.get("isZipRequest");
        }
        return false;
    }

    private static SimpleDateFormat createDateFormat(String format) {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared; dates are read in GMT with US day and month names.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }

    /**
     * Builds a cache entry from the response headers.
     * Returns null when the response must not be cached.
     */
    public static CacheEntry parseCacheHeaders(Map<String, String> headers, byte[] data) {
        long now = System.currentTimeMillis();

        CacheEntry entry = new CacheEntry();

        long serverDate = 0;
        long lastModified = 0;
        long serverExpires = 0;
        long softExpire = 0;
        long finalExpire = 0;
        long maxAge = 0;
        long staleWhileRevalidate = 0;
        boolean hasCacheControl = false;
        boolean mustRevalidate = false;

        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("date");
        if (headerValue != null) {
            serverDate = parseHttpDate(headerValue);
        }

        headerValue = headers.get("cache-control");
        if (headerValue != null) {
            hasCacheControl = true;
            String[] tokens = headerValue.split(",", 0);
            for (String token : tokens) {
                token = token.trim();
                // Either directive rejects caching outright, even after a max-age token; all
                // matches are exact and case-sensitive.
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // Skips the 8 characters of max-age=; a value that is not a number leaves
                        // maxAge at 0.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (Exception ignored) {
                    }
                } else if (token.startsWith("stale-while-revalidate=")) {
                    try {
                        // Skips the 23-character prefix; a bad number leaves the stale window at
                        // 0.
                        staleWhileRevalidate = Long.parseLong(token.substring(23));
                    } catch (Exception ignored) {
                    }
                } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                    mustRevalidate = true;
                }
            }
        }

        headerValue = headers.get("expires");
        if (headerValue != null) {
            serverExpires = parseHttpDate(headerValue);
        }

        headerValue = headers.get("last-modified");
        if (headerValue != null) {
            lastModified = parseHttpDate(headerValue);
        }

        serverEtag = headers.get("etag");

        // Cache-Control takes precedence over Expires. With max-age=60, stale-while-revalidate=30
        // and now at 1,000,000 ms, softExpire is 1,060,000 and finalExpire is 1,090,000;
        // must-revalidate drops the stale window, so both become 1,060,000.
        if (hasCacheControl) {
            softExpire = now + maxAge * 1000;
            finalExpire = mustRevalidate
                    ? softExpire
                    : softExpire + staleWhileRevalidate * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            // Expires minus Date is added to local time, so a server clock offset does not shift
            // the lifetime; with neither header, both times stay 0.
            softExpire = now + (serverExpires - serverDate);
            finalExpire = softExpire;
        }

        entry.data = data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.serverDate = serverDate;
        entry.lastModified = lastModified;
        entry.responseHeaders = headers;
        entry.receivedTime = now;
        return entry;
    }

    public static long parseHttpDate(String dateString) {
        long millis = 0;
        if (dateString == null) {
            return millis;
        }

        try {
            // Any value not in RFC 1123 form yields 0, which parseCacheHeaders treats as absent.
            millis = createDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").parse(dateString).getTime();
        } catch (ParseException e) {
            System.out.println(dateString);
        } catch (Exception exception) {

        }
        return millis;
    }

    public static String replacePathParams(String url, Map<String, Object> pathParams) {
        String replaceUrl = url;
        if (pathParams != null && !pathParams.isEmpty()) {
            Iterator<String> iterator = pathParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Each {key} placeholder becomes the value's string form, so /trips/{id} with
                // id=42 becomes /trips/42; a null value becomes the text null.
                replaceUrl = replaceUrl.replace("{" + key + "}", "" + pathParams.get(key));
            }
        }
        Uri uri = Uri.parse(replaceUrl);
        return uri.toString();
    }

    public static String appendQueryParams(String url, Map<String, Object> queryParams) {
        Uri uri = Uri.parse(url);

        if (queryParams != null) {
            Uri.Builder queryParamBuilder = uri.buildUpon();

            Iterator<String> iterator = queryParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = "" + queryParams.get(key);
                // Values are stringified and then encoded by Uri.Builder; a null map returns the
                // parsed URL unchanged.
                queryParamBuilder.appendQueryParameter(key, value);
            }
            uri = queryParamBuilder.build();
        }
        return uri.toString();
    }
}
