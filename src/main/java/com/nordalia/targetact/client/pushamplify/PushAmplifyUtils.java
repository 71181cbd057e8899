/*
 * Static helpers for the pull-based push client. They cover debug logging behind a manifest flag,
 * manifest meta-data lookups, a connectivity check, and blocking GET and POST calls that return
 * the response body as UTF-8 text. Every logging or meta-data call reads the application's
 * meta-data again from the PackageManager. httpGet and httpPost share readBody, and both
 * disconnect in finally, whether the read succeeds or throws. Being blocking, the HTTP calls need
 * a background thread on Android.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Logging, settings and HTTP for the pull-based push client.
 */
public class PushAmplifyUtils {

    /**
     * Quiet unless NORDALIA_DEVEL is "yes", as the engagement client's debug logging.
     */
    private static boolean isLogging(Context context) {
        // The comparison is case-sensitive and null-safe, so a missing key or a missing meta-data
        // bundle gives false.
        return "yes".equals(getMetaData(context, "NORDALIA_DEVEL"));
    }

    public static void logInfo(Context context, String tag, String message) {
        if (isLogging(context)) {
            Log.i(tag, message);
        }
    }

    public static void logError(Context context, String tag, String message, Throwable error) {
        if (isLogging(context)) {
            Log.e(tag, message, error);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no network at all; a network that is still connecting also
        // counts as unavailable.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static Bundle getMetaDataBundle(Context context) {
        try {
            // Looks up the app's own package. NameNotFoundException gives null, and an app without
            // meta-data also leaves metaData null.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return app.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getMetaData(Context context, String key) {
        Bundle metaData = getMetaDataBundle(context);
        // getString returns null when the value under key is not a string, for example a number
        // written in the manifest.
        return metaData != null ? metaData.getString(key) : null;
    }

    public static int getMetaInt(Context context, String key, int defaultValue) {
        Bundle metaData = getMetaDataBundle(context);
        // getInt likewise falls back to defaultValue when the value is missing or not an integer.
        return metaData != null ? metaData.getInt(key, defaultValue) : defaultValue;
    }

    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    public static String httpPost(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Method, output flag and header must all be set before getOutputStream, which starts
            // the request.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The stream is closed before readBody, which completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A status of 400 or more throws the IOException here.
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        // The error stream is never read, so a failed call gives the caller no body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // read may return fewer bytes than the buffer holds, so a 10,000-byte body takes at
            // least three reads.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // Decoding only after the whole body is in means a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            return body.toString("UTF-8");
        }
    }
}
