/*
 * Asks the server for gzip and, when the response declares a gzip body, decodes it into a
 * plain-text body before returning it. Other responses pass through unchanged.
 */
package app.network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.GzipSource;
import okio.Okio;

public class GzipInterceptor implements Interceptor {
    private Boolean isGzipEncoded(Response response) {
        // Matches only the exact lower-case value gzip; a missing header or any other value leaves
        // the response untouched.
        return response.header("Content-Encoding") != null && response.header("Content-Encoding").equals("gzip");
    }

    private Response decompressBody(Response response) throws IOException {
        if (response.body() == null) {
            return response;
        }

        // Reads the whole decoded body into memory as one UTF-8 string.
        String bodyString = Okio.buffer(new GzipSource(response.body().source())).readUtf8();
        Log.i("GZIP ", "GZIP inside bodyString " + bodyString);

        ResponseBody gzipBody = ResponseBody.create(bodyString, response.body().contentType());
        // The encoding and length headers are dropped because they describe the compressed bytes,
        // not the new body.
        Headers headers = response.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build();

        return response.newBuilder()
                .headers(headers)
                .body(gzipBody)
                .message(response.message())
                .build();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder originalRequestBuilder = chain.request().newBuilder();
        originalRequestBuilder.addHeader("Accept-Encoding", "gzip"); // Request for GZIP

        Response compressedResponse = chain.proceed(originalRequestBuilder.build());

        if (isGzipEncoded(compressedResponse)) {
            return decompressBody(compressedResponse);
        }

        return compressedResponse;
    }
}
