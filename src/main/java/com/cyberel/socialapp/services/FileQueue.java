/*
 * Keeps pending attachment uploads in an in-memory list in arrival order. Adding a task notifies
 * the callback and starts BackgroundFileUploader, which works through the list from index 0.
 */
package com.cyberel.socialapp.services;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class FileQueue {
    public Callback callback;
    public ArrayList<FileUploadTask> fileUploadTasks;
    private Context context;

    public FileQueue(Context context, Callback callback) {
        this.context = context;
        fileUploadTasks = new ArrayList<>();
        this.callback = callback;
    }

    public void addQueue(FileUploadTask fileUploadTask) {
        // Appends at the end. startService runs on every add, which is harmless while an upload
        // runs because executeNext returns early.
        fileUploadTasks.add(fileUploadTasks.size(), fileUploadTask);
        callback.onAdd(fileUploadTasks, fileUploadTask);

        context.startService(new Intent(context, BackgroundFileUploader.class));
    }

    public void removeQueue(FileUploadTask fileUploadTask) {
        fileUploadTasks.remove(fileUploadTask);
        callback.onRemove(fileUploadTask);
    }

    public interface Callback {
        void onAdd(ArrayList<FileUploadTask> queue, FileUploadTask fileUploadTask);

        void onRemove(FileUploadTask fileUploadTask);
    }
}
