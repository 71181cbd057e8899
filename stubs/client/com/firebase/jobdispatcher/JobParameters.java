package com.firebase.jobdispatcher;

/**
 * Stand-in for the job dispatcher's job parameters (the library is not served here): wraps the
 * framework's parameters of the running job.
 */
public final class JobParameters {
    final android.app.job.JobParameters frameworkParameters;

    JobParameters(android.app.job.JobParameters frameworkParameters) {
        this.frameworkParameters = frameworkParameters;
    }
}
