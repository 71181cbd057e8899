package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for the job dispatcher's driver (the library is not served here): names the context
 * whose JobScheduler runs the jobs.
 */
public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
