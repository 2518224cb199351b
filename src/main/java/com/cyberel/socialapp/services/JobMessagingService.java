/*
 * Lets JobScheduler drive MessagingService: a "stop" command stops it, and any other or missing
 * command starts it. Returning false marks each job finished at once, with nothing left to
 * reschedule.
 */
package com.cyberel.socialapp.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs MessagingService commands ("start", "stop") scheduled through JobScheduler. */
public class JobMessagingService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        String command = params.getExtras().getString("command", "start");
        if ("stop".equals(command)) {
            stopService(new android.content.Intent(this, MessagingService.class));
        } else {
            MessagingService.startService(this);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
