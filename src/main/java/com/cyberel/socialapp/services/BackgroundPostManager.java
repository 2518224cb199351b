/*
 * Uploads queued posts one at a time as a foreground service, driven by AppHelper's
 * postUploadTasks list. Each onStartCommand calls executeNext, which refreshes the remaining-posts
 * text and, if nothing is running, starts the head task with this service as callback.
 * PostUploadTask reports progress into the ongoing notification, and reports success or failure as
 * separate auto-cancelling notifications. TaskCompleted removes the head and moves on, and the
 * service stops itself when no task can be started.
 */
package com.cyberel.socialapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyberel.socialapp.PostActivity;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.Constants;

import java.util.HashMap;
import java.util.Locale;

import store.innovativedeveloper.socialapp.R;

public class BackgroundPostManager extends Service implements PostUploadTask.Callback {
    public String TAG = this.getClass().getName();

    /**
     * True from starting a task until its TaskCompleted; stops the head from being started twice.
     */
    private boolean running;

    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "Post Manager");

        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle("Uploading posts");
        mBuilder.setProgress(0, 0, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("Post Manager", "When posts are being uploaded", NotificationManager.IMPORTANCE_LOW);
            mNotifyManager.createNotificationChannel(channel);
        }

        // The progress, count and cancel calls share this id, so they all edit the single
        // foreground notification.
        startForeground(593, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mNotifyManager.cancel(593);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void TaskCompleted() {
        running = false;
        AppHelper.getInstance().getPostQueue().postUploadTasks.remove(0);
        executeNext();
    }

    @Override
    public void onProgressUpdate(long progress, long total) {
        //Updating the notification
        mBuilder.setProgress(100, (int) ((progress / (float) total) * 100), false);
        mNotifyManager.notify(593, mBuilder.build());
    }

    public void executeNext() {
        // Sets the count text even while a task runs, but does not post it; the new text appears
        // with the next progress update.
        updateNotificationRemaining(true);

        if (running) return;
        // Reached only when idle: resets the bar to indeterminate and posts the notification with
        // the updated count.
        updateNotificationRemaining(false);

        if (AppHelper.getInstance().getPostQueue().postUploadTasks.size() > 0) {
            PostUploadTask task = AppHelper.getInstance().getPostQueue().postUploadTasks.get(0);

            if (task != null) {
                task.execute(this);
                running = true;
                return;
            }
        }
        // Reached when the list is empty or holds null at its head; in both cases the service
        // stops.
        stopSelf();
    }

    /**
     * With true, only the content text changes and nothing is posted. With false, only the bar is
     * reset and the notification posted, so executeNext calls it with true and then false to get
     * both.
     */
    public void updateNotificationRemaining(boolean excludeProgress) {
        if (excludeProgress) {
            mBuilder.setContentText(String.format(Locale.getDefault(), "%d remaining posts", AppHelper.getInstance().getPostQueue().postUploadTasks.size()));
        } else {
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(593, mBuilder.build());
        }
    }


    /**
     * Builds a notification that opens PostActivity for the new post, with its parent stack so
     * Back leads up from it, then broadcasts that posts changed.
     */
    @Override
    public void PostUploadCompleted(HashMap<String, String> data) {
        // Creating the intent
        Intent intent = new Intent(this, PostActivity.class);
        // Integer.parseInt throws NumberFormatException if post_id is missing or not numeric.
        intent.putExtra("postObj", new Post(Integer.parseInt(data.get("post_id"))));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);

        // The post id is the request code, so each post's notification keeps its own intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Integer.parseInt(data.get("post_id")), PendingIntent.FLAG_UPDATE_CURRENT);
        // Done creating the intent

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Post Manager");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Any type that does not match the IMAGE, VIDEO or GIF names gets the generic post title.
        if (data.get("type").equals(Constants.PostTypes.IMAGE.toString())) {
            builder.setContentTitle(getString(R.string.image_uploaded));
        } else if (data.get("type").equals(Constants.PostTypes.VIDEO.toString())) {
            builder.setContentTitle(getString(R.string.video_uploaded));
        } else if (data.get("type").equals(Constants.PostTypes.GIF.toString())) {
            builder.setContentTitle(getString(R.string.gif_uploaded));
        } else {
            builder.setContentTitle(getString(R.string.post_uploaded));
        }

        builder.setContentIntent(resultPendingIntent);
        builder.setContentText("Tap to view the post");
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("Post Manager", "When post is uploaded", NotificationManager.IMPORTANCE_LOW);
            // The channel id matches the one created in onCreate, so on an existing channel this
            // call only updates its user-visible name.
            mNotifyManager.createNotificationChannel(channel);
        }

        // Uses the current time cut down to an int as the id, so results normally show as separate
        // notifications instead of replacing one another or the foreground one.
        mNotifyManager.notify((int) System.currentTimeMillis(), builder.build());

        //Telling the feeds list that the post is uploaded
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("post_broadcast"));
        // The local broadcast above reaches receivers registered for post_broadcast; this line
        // then passes 1 to the session manager's updatePosts.
        AppHelper.getInstance().getSessionManager().updatePosts(1);
    }

    @Override
    public void PostUploadFailed(String code, Post post) {
        Log.e(TAG, "FileUploadFailed: " + code);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Post Manager");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Prefixing an empty string turns post.type into its string form, whatever its type, so it
        // can be compared with the PostTypes names.
        if (("" + post.type).equals(Constants.PostTypes.IMAGE.toString())) {
            builder.setContentTitle(getString(R.string.image_upload_failed));
        } else if (("" + post.type).equals(Constants.PostTypes.VIDEO.toString())) {
            builder.setContentTitle(getString(R.string.video_upload_failed));
        } else if (("" + post.type).equals(Constants.PostTypes.GIF.toString())) {
            builder.setContentTitle(getString(R.string.gif_upload_failed));
        } else {
            builder.setContentTitle(getString(R.string.post_upload_failed));
        }

        // Error codes map to fixed texts: NullException gives a connection hint, UnknownException
        // gives invalid content, and anything else gives a generic message.
        if (code.equals("NullException")) {
            builder.setContentText("Make sure internet connection is working");
        } else if (code.equals("UnknownException")) {
            builder.setContentText("The post content were not valid");
        } else {
            builder.setContentText("Unknown error occured");
        }

        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("Post Manager", "When post uploading failed", NotificationManager.IMPORTANCE_LOW);
            mNotifyManager.createNotificationChannel(channel);
        }

        // No content intent is set, so tapping only dismisses it; the id is time-based as in
        // PostUploadCompleted.
        mNotifyManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
