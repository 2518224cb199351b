/*
 * Prepares one message attachment, uploads it with NetworkManager, and turns the JSON reply into
 * callback calls keyed by the message id. execute stores the context first because getUploadFile
 * needs it to resize image messages; other types are sent as the original file. The request
 * carries the message id and the session's authorization, and progress is forwarded as bytes sent
 * over the total. Each handled outcome reports failure or success before TaskCompleted.
 */
package com.cyberel.socialapp.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.Constants;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.Resizer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Uploads one message attachment; results go through Callback, ending with TaskCompleted once a
 * request has been made or the file could not be prepared.
 */
public class FileUploadTask {
    /**
     * Package-private; BackgroundFileUploader reads it directly when logging.
     */
    long id;

    private String filePath;
    private Constants.TYPE type;
    private Context context;
    private String link;

    public FileUploadTask setLink(String link) {
        this.link = link;
        return this;
    }

    public FileUploadTask(long id, String filePath, Constants.TYPE type) {
        this.id = id;
        this.filePath = filePath;
        this.type = type;
    }


    /**
     * Returns null instead of throwing when resizing fails, which execute reports as IOException;
     * depends on the context that execute sets.
     */
    public File getUploadFile() {
        try {
            if (type == Constants.TYPE.IMAGE_MESSAGE) {
                // Image messages go through Resizer with target length 460 and are written as PNG
                // before upload.
                return new Resizer(context)
                        .setTargetLength(460)
                        .setQuality(100)
                        .setOutputFormat(Bitmap.CompressFormat.PNG)
                        .setSourceImage(new File(filePath))
                        .getResizedFile();
            } else {
                return new File(filePath);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void execute(final Callback callback, Context context) {
        this.context = context;

        final File uploadFile = getUploadFile();

        if (uploadFile != null) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("message_id", this.id + "");

                NetworkManager networkManager = new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean networkError, String tag) {
                        // A null reply is failed and completed here, because the finally below
                        // only covers non-null replies.
                        if (response == null) {
                            callback.FileUploadFailed(id, "JSONException");
                            callback.TaskCompleted(id);
                        } else {
                            try {
                                // When NetworkManager flags an error, the code comes from the
                                // reply's error object, or is EmptyResponse if the reply has none.
                                if (networkError) {
                                    if (response.has("error")) {
                                        JSONObject error = response.getJSONObject("error");
                                        callback.FileUploadFailed(id, error.getString("code"));
                                    } else {
                                        callback.FileUploadFailed(id, "EmptyResponse");
                                    }
                                } else {
                                    // Success needs code FILE_UPLOADED plus the message_id, key
                                    // and url fields; a missing field throws, and the catch
                                    // reports JSONException instead.
                                    if (response.getString("code").equals("FILE_UPLOADED")) {
                                        Log.e("FileUploadTask", "response: " + response.toString());
                                        HashMap<String, Object> reducedResponse = new HashMap<>();
                                        reducedResponse.put("message_id", response.getString("message_id"));
                                        reducedResponse.put("key", response.getString("key"));
                                        reducedResponse.put("url", response.getString("url"));

                                        // The enum itself is stored, which is why the map holds
                                        // Object values.
                                        reducedResponse.put("type", type);

                                        callback.FileUploadCompleted(id, reducedResponse);
                                    } else {
                                        callback.FileUploadFailed(id, response.getString("code"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.FileUploadFailed(id, "JSONException");
                            } finally {
                                // Runs after either callback or the catch, so the queue advances
                                // even when parsing fails.
                                callback.TaskCompleted(id);
                            }
                        }
                    }
                });

                networkManager.upload("https://uploads.example/api/v2/main.php/message_content/upload", uploadFile, params, AppHelper.getInstance().getSessionManager().getAuthorization(true), Priority.HIGH, "upload", new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Raw byte counts are passed on; BackgroundFileUploader turns them into a
                        // percentage.
                        callback.onProgressUpdate(id, bytesUploaded, totalBytes);
                    }
                });
            } catch (Exception e) {
                // Reached if building or starting the request throws; it is reported as
                // UnknownException and completed at once.
                callback.FileUploadFailed(id, "UnknownException");
                callback.TaskCompleted(id);
                Log.e("FileUploadTask", "error 89: " + e.getMessage());
            }
        } else {
            // The file could not be prepared (getUploadFile caught an IOException).
            callback.FileUploadFailed(id, "IOException");
            callback.TaskCompleted(id);
        }
    }

    public interface Callback {
        void FileUploadCompleted(long id, HashMap<String, Object> reducedResponse);

        void FileUploadFailed(long id, String code);

        void TaskCompleted(long id);

        void onProgressUpdate(long id, long progress, long total);
    }
}
