package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services task listener (Play services can't run here).
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
