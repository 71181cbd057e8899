/*
 * Recurring job, scheduled by PushAmplifyUtil.registerDevice, that checks the repeating fetch
 * alarm exists and re-creates it when it is missing.
 */
package com.nordalia.targetact.client.pushamplify;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class PushAmplifyFallbackService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        // The alarm check runs on its own thread, which reports the job finished when it is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!PushAmplifyUtil.isAlarmSet(PushAmplifyFallbackService.this)) {
                    PushAmplifyUtils.logInfo(PushAmplifyFallbackService.this,"PushAmplifyFallbackService","alarm is not set, setting now");
                    PushAmplifyUtil.scheduleAlarm(PushAmplifyFallbackService.this);
                } else {
                    PushAmplifyUtils.logInfo(PushAmplifyFallbackService.this,"PushAmplifyFallbackService","alarm is already set, nothing to do");
                }
                // Passing true asks the dispatcher to reschedule the job.
                jobFinished(job, true);
            }
        }).start();

        // Returning true tells the dispatcher that the work is still running on the thread started
        // above.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false means a stopped job is not retried.
        return false;
    }

}
