package com.cyberel.socialapp.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * Runs the calling service's commands scheduled by ServiceManager on API 26 and up; "stop" stops
 * VoiceService.
 */
public class JobSinchService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if ("stop".equals(params.getExtras().getString("command"))) {
            stopService(new Intent(this, VoiceService.class));
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
