package app.network;

import android.util.Log;

import http.HttpBody;
import http.HttpHeaders;
import http.HttpInterceptor;
import http.HttpRequest;
import http.HttpResponse;

import stream.GunzipSource;
import stream.Streams;

/**
 * Asks for gzip and unpacks gzip responses itself, so later code sees plain text.
 */
public class GzipInterceptor implements HttpInterceptor {
    private Boolean isGzipEncoded(HttpResponse response) {
        // The value must match gzip exactly, including case.
        return response.header("Content-Encoding") != null && response.header("Content-Encoding").equals("gzip");
    }

    private HttpResponse decompressBody(HttpResponse response) {
        if (response.body() == null) {
            return response;
        }

        // The whole body is read into memory as UTF-8 text.
        String bodyString = Streams.buffer(new GunzipSource(response.body().source())).readUtf8();
        Log.i("GZIP ", "GZIP inside bodyString " + bodyString);

        HttpBody gzipBody = HttpBody.create(bodyString, response.body().contentType());
        // The old length and encoding describe the compressed bytes, so both are removed to match
        // the new body.
        HttpHeaders headers = response.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build();

        return response.newBuilder()
                .headers(headers)
                .body(gzipBody)
                .message(response.message())
                .build();
    }

    @Override
    public HttpResponse intercept(HttpInterceptor.Chain chain) {
        HttpRequest.Builder originalRequestBuilder = chain.request().newBuilder();
        originalRequestBuilder.addHeader("Accept-Encoding", "gzip"); // Request for GZIP

        HttpResponse compressedResponse = chain.proceed(originalRequestBuilder.build());

        if (isGzipEncoded(compressedResponse)) {
            return decompressBody(compressedResponse);
        }

        return compressedResponse;
    }
}
