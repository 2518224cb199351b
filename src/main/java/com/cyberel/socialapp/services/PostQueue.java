/*
 * Keeps an in-memory, ordered list of pending post uploads, reports every add and remove to its
 * Callback, and starts BackgroundPostManager on each add.
 */
package com.cyberel.socialapp.services;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class PostQueue {

    public ArrayList<PostUploadTask> postUploadTasks;
    private Context context;
    public Callback callback;

    public PostQueue(Context context, Callback callback) {
        this.context = context;
        postUploadTasks = new ArrayList<>();
        this.callback = callback;
    }

    public void addQueue(PostUploadTask postUploadTask){
        // Inserting at size() appends, so tasks stay in the order they were queued.
        postUploadTasks.add(postUploadTasks.size(),postUploadTask);
        callback.onAdd(postUploadTasks,postUploadTask);
        // A running service just receives another start command; no second instance is created.
        context.startService(new Intent(context, BackgroundPostManager.class));
    }

    public void removeQueue(PostUploadTask postUploadTask){
        postUploadTasks.remove(postUploadTask);
        callback.onRemove(postUploadTask);

    }

    public interface Callback {
        void onAdd(ArrayList<PostUploadTask> postUploadTasks, PostUploadTask postUploadTask);

        void onRemove(PostUploadTask postUploadTask);
    }
}
