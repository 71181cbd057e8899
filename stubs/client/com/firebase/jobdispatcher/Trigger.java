package com.firebase.jobdispatcher;

/**
 * Stand-in for the job dispatcher's trigger (the library is not served here): the window, in
 * seconds from now, in which the job runs; a recurring job runs once per window length.
 */
public final class Trigger {
    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
