/*
 * Runs queued message-attachment uploads one at a time as a foreground service with a single
 * ongoing notification. FileQueue starts the service on each add, and onStartCommand calls
 * executeNext. Unless a task is already running, executeNext starts the head of AppHelper's shared
 * fileUploadTasks list, passing this service as both callback and context. The task reports
 * progress, then success or failure for its message id, then TaskCompleted, which drops the head
 * and starts the next one. Once the list is empty the service stops itself and onDestroy removes
 * the notification.
 */
package com.cyberel.socialapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.cyberel.socialapp.helper.AppHelper;

import java.util.HashMap;
import java.util.Locale;

import store.innovativedeveloper.socialapp.R;

public class BackgroundFileUploader extends Service implements FileUploadTask.Callback {
    public String TAG = getClass().getName();

    /**
     * Set from starting the head task until its TaskCompleted, so repeated startService calls
     * never launch a second upload in parallel.
     */
    private boolean running;

    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "Upload Manager");

        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle("Uploading files");
        mBuilder.setProgress(0, 0, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("Upload Manager", "Messages uploading", NotificationManager.IMPORTANCE_LOW);
            mNotifyManager.createNotificationChannel(channel);
        }

        // The progress, count and cancel calls reuse this id, so they all edit this one foreground
        // notification.
        startForeground(32, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        // The intent is ignored, so a sticky restart with a null intent just resumes the queue.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mNotifyManager.cancel(32);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void TaskCompleted(long id) {
        running = false;
        // Assumes the finished task is still at index 0, since executeNext started it from there.
        AppHelper.getInstance().getFileQueue().fileUploadTasks.remove(0);
        executeNext();

        Log.e("Background", "Task completed: " + id);
    }

    public void executeNext() {
        if (running) return;

        // The count includes the task about to start: with three queued it shows 3 remaining
        // files, then 2 after the first completes.
        updateNotificationRemaining();

        if (AppHelper.getInstance().getFileQueue().fileUploadTasks.size() > 0) {
            FileUploadTask task = AppHelper.getInstance().getFileQueue().fileUploadTasks.get(0);
            Log.e("BackgroundFileUploader", "Starting task: " + task.id);

            task.execute(this, BackgroundFileUploader.this);
            running = true;
        } else {
            stopSelf();
        }
    }

    public void updateNotificationRemaining() {
        mBuilder.setContentText(String.format(Locale.getDefault(), "%d remaining files", AppHelper.getInstance().getFileQueue().fileUploadTasks.size()));
        mBuilder.setProgress(0, 0, true);
        mNotifyManager.notify(32, mBuilder.build());
    }

    @Override
    public void FileUploadCompleted(long id, HashMap<String, Object> data) {
        AppHelper.getInstance().getDBHandler().markAsUploaded(id, (String) data.get("url"));
    }

    @Override
    public void FileUploadFailed(long id, String code) {
        AppHelper.getInstance().getDBHandler().markMessageAsError(id);
        Log.e(TAG, "code: " + code);
    }

    /**
     * Replaces the indeterminate bar with a percentage, for example 512 of 2048 bytes gives 25;
     * updateNotificationRemaining switches back to indeterminate for the next task.
     */
    @Override
    public void onProgressUpdate(long id, long progress, long total) {
        //Updating the notification
        mBuilder.setProgress(100, (int) ((progress / (float) total) * 100), false);
        mNotifyManager.notify(32, mBuilder.build());

        Log.e(TAG, "onProgressUpdate: " + progress);
    }
}
