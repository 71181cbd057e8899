package com.firebase.jobdispatcher;

/**
 * Stand-in for the job dispatcher's lifetimes (the library is not served here): a FOREVER job
 * outlives a reboot.
 */
public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
