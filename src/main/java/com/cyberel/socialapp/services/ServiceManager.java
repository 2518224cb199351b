/*
 * Static helpers that start and stop the app's messaging and calling services. The start methods
 * act only when the session reports a logged-in user; stopping the calling service schedules a
 * JobScheduler job on API 26 and above and calls stopService below that. Calling-service starts
 * carry an action string, plus an optional push payload, which VoiceService.onStartCommand reads.
 */
package com.cyberel.socialapp.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.cyberel.socialapp.utils.SessionManager;

public class ServiceManager {

    public static void startSinch(Context context) {
        SessionManager manager = new SessionManager(context);
        if(manager.isLogged()){
            startSinchService(context, "Sinch.START");
        }
    }

    /**
     * The payload goes in the "extras" string extra under the START_WITH_EXTRA action, where
     * VoiceService keeps it until its client has started.
     */
    public static void startSinch(Context context, String message_push) {
        SessionManager manager = new SessionManager(context);
        if(manager.isLogged()){
            startSinchService(context, "Sinch.START_WITH_EXTRA", message_push);
        }
    }

    public static void stopSinch(Context context){
        // On Android O and later the stop is sent as a "stop" command to JobSinchService rather
        // than as a direct stopService.
        if (usingJobService()) {
            executeSinchJobCommand("stop", context);
        } else{
            Intent intent = new Intent(context, VoiceService.class);
            context.stopService(intent);
        }
    }

    /**
     * The messaging service is started only for a logged-in user; stop needs no login check.
     */
    public static void start(Context context) {
        SessionManager manager = new SessionManager(context);
        if(manager.isLogged()){
            MessagingService.startService(context);
        }
    }

    /**
     * True from API 26 (Android O).
     */
    private static boolean usingJobService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, MessagingService.class);
        context.stopService(intent);
    }

    private static void startSocketServiceWithAction(Context context, String action) {

        Intent intent = new Intent(context, MessagingService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    private static void startSinchService(Context context, String action){
        Intent intent = new Intent(context, VoiceService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Same as the overload above, but also logs the extras string and attaches it to the intent.
     */
    private static void startSinchService(Context context, String action, String extras){
        Intent intent = new Intent(context, VoiceService.class);
        intent.setAction(action);
        Log.e("Sinch","start extra: " + extras);
        intent.putExtra("extras",extras);
        context.startService(intent);
    }

    @TargetApi(26)
    private static void executeJobCommand(String command, Context context) {
        ComponentName serviceName = new ComponentName(context.getPackageName(),
                JobMessagingService.class.getName());

        PersistableBundle pb = new PersistableBundle();
        pb.putString("command", command);
        JobInfo.Builder builder = new JobInfo.Builder(10000, serviceName)
                .setExtras(pb)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1).setOverrideDeadline(1);

        JobInfo myJobInfo = builder.build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        try{
            jobScheduler.schedule(myJobInfo);
        } catch (IllegalArgumentException ex){
            ex.printStackTrace();
        }

    }

    @TargetApi(26)
    private static void executeSinchJobCommand(String command, Context context) {
        ComponentName serviceName = new ComponentName(context.getPackageName(),
                JobSinchService.class.getName());

        PersistableBundle pb = new PersistableBundle();
        pb.putString("command", command);
        // Reusing job id 5000 means a newly scheduled command replaces any still-pending one with
        // the same id; any network connection, a 1 ms minimum latency and a 1 ms deadline let the
        // job run almost at once.
        JobInfo.Builder builder = new JobInfo.Builder(5000, serviceName)
                .setExtras(pb)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1).setOverrideDeadline(1);
        JobInfo myJobInfo = builder.build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        // schedule rejects an invalid job with IllegalArgumentException; the trace is printed and
        // the command is dropped.
        try {
            jobScheduler.schedule(myJobInfo);
        } catch (IllegalArgumentException ex){
            ex.printStackTrace();
        }

    }

}
