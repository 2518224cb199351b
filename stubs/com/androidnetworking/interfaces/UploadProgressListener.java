// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): upload progress callback.
package com.androidnetworking.interfaces;

/**
 * Told on the main thread how many bytes of a request body have been written so far.
 */
public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
