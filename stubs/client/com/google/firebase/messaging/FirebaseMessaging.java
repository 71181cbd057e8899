package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for the push token service, whose tokens come from servers that can't be reached here:
 * it issues one token for this install and hands out the same one every time.
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = "fm-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }
}
