package com.cyberel.socialapp.services;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class PostQueue {

    public ArrayList<PostUploadTask> fileUploadTasks;
    private Context context;
    public Callback callback;

    public PostQueue(Context context, Callback callback) {
        this.context = context;
        fileUploadTasks = new ArrayList<>();
        this.callback = callback;
    }

    public void addQueue(PostUploadTask fileUploadTask){
        // Appended at the end, so tasks keep queue order. The callback receives the list that
        // already holds the new task.
        fileUploadTasks.add(fileUploadTasks.size(),fileUploadTask);
        callback.onAdd(fileUploadTasks,fileUploadTask);
        // Sent on every add. A service that is already running gets another start request, not a
        // second instance.
        context.startService(new Intent(context, BackgroundPostManager.class));
    }

    public void removeQueue(PostUploadTask fileUploadTask){
        fileUploadTasks.remove(fileUploadTask);
        callback.onRemove(fileUploadTask);

    }

    public interface Callback {
        void onAdd(ArrayList<PostUploadTask> fileUploadTasks, PostUploadTask fileUploadTask);

        void onRemove(PostUploadTask fileUploadTask);
    }
}
