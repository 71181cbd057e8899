package com.firebase.jobdispatcher;

/**
 * Stand-in for the job dispatcher's service (the library is not served here): a framework
 * JobService that hands the framework's calls on to the dispatcher-style methods.
 */
public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.frameworkParameters, needsReschedule);
    }
}
