/*
 * Uploads a single post. execute builds the form fields from the Post, derives an endpoint suffix
 * from its type with getUriFormat, and either posts text-only fields or uploads a file with them,
 * shrinking images through getUploadFile first. Results come back through Callback:
 * PostUploadCompleted or PostUploadFailed with an error code, followed by TaskCompleted on the
 * response and file-error paths, and onProgressUpdate while a file is sent.
 */
package com.cyberel.socialapp.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.Resizer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class PostUploadTask {
    private String filePath;
    private final Post postObj;
    private Context context;

    public PostUploadTask(String filePath, Post postObj, Context context) {
        this.filePath = filePath;
        this.postObj = postObj;
        this.context = context;
    }

    public File getUploadFile() throws IOException {
        File uploadFile = null;
        // Only type 2 maps to "/image", so only images are resized into a PNG; videos and gifs are
        // sent from filePath as they are.
        if(getUriFormat(postObj.type).equals("/image")) {
            uploadFile = new Resizer(context)
                    .setTargetLength(460)
                    .setQuality(100)
                    .setOutputFormat(Bitmap.CompressFormat.PNG)
                    .setSourceImage(new File(filePath))
                    .getResizedFile();
        } else{
            uploadFile = new File(filePath);
        }

        return uploadFile;
    }

    public void execute(Callback callback){

        HashMap<String, String> postData = new HashMap<>();
        // These fields go with every post type; check-in fields are added only when hasCheckIn is
        // set.
        postData.put("caption", postObj.caption);
        postData.put("audience", String.valueOf(postObj.audience));
        postData.put("tags", postObj.tags);

        if(postObj.hasCheckIn){
            postData.put("checkInAddress", postObj.locationCheckin);
            // String concatenation formats the doubles with Double.toString, e.g. 51.5 becomes
            // "51.5".
            postData.put("lat","" + postObj.checkinLatLng.latitude);
            postData.put("long","" + postObj.checkinLatLng.longitude);
        }
        String LOG_TAG = "FileUploadTask";

        NetworkManager manager = new NetworkManager(context, new NetworkManager.onAPIResponseListener() {
            @Override
            public void onResponseReceived(JSONObject jsonObject, boolean hasError, String tag) {
                if(jsonObject!=null){

                    try{
                        // A flagged error reports error.code from the body when present, otherwise
                        // the code "EmptyResponse".
                        if(hasError){
                            if(jsonObject.has("error")){
                                callback.PostUploadFailed(jsonObject.getJSONObject("error").getString("code"),postObj);
                            } else {
                                callback.PostUploadFailed("EmptyResponse",postObj);
                            }

                        } else{

                            HashMap<String, String> data = new HashMap<>();
                            // A success body must hold post.post_id and post.type; if either is
                            // missing, getJSONObject or getString throws and the catch reports
                            // "JSONException" instead.
                            data.put("post_id",jsonObject.getJSONObject("post").getString("post_id"));
                            data.put("type",jsonObject.getJSONObject("post").getString("type"));

                            callback.PostUploadCompleted(data);
                        }

                    } catch (Exception ex){
                        ex.printStackTrace();
                        callback.PostUploadFailed("JSONException",postObj);
                    } finally {
                        // Being in finally, TaskCompleted follows whichever outcome was reported,
                        // even when parsing threw.
                        callback.TaskCompleted();
                    }


                } else{
                    callback.PostUploadFailed("NullException",postObj);
                    callback.TaskCompleted();
                }
            }
        });

       // Any type other than 2, 3 or 4 maps to "/text" and is sent without a file.
       if(getUriFormat(postObj.type).equals("/text")){
           manager.post("https://posts.example/api/v2/main.php/add_post" +getUriFormat(postObj.type), postData,
                   AppHelper.getInstance().getSessionManager().getAuthorization(true), Priority.IMMEDIATE,"upload_post");
       }else {
           try{
               File file = getUploadFile();
               // The URL ends with the type suffix, so a type 4 post goes to the add_post endpoint
               // plus "/video".
               manager.upload("https://posts.example/api/v2/main.php/add_post" +getUriFormat(postObj.type),file,postData,
                       AppHelper.getInstance().getSessionManager().getAuthorization(true),
                       Priority.IMMEDIATE,"upload_post", new UploadProgressListener() {
                           @Override
                           public void onProgress(long bytesUploaded, long totalBytes) {
                               callback.onProgressUpdate(bytesUploaded,totalBytes);
                           }
                       });
           } catch (IOException ex){
               // When resizing or reading the file fails no request is made, so failure and
               // TaskCompleted are reported here directly.
               ex.printStackTrace();
               callback.PostUploadFailed("UnknownException",postObj);
               callback.TaskCompleted();
               Log.e(LOG_TAG,"error 89: " + ex.getMessage());
           }

       }

    }

    /**
     * Maps post types to URL suffixes: 2 image, 3 gif, 4 video, everything else text.
     */
    public String getUriFormat(int postType){
        switch (postType){
            case 2:
                return "/image";
            case 4:
                return "/video";
            case 3:
                return "/gif";
            default:
                return "/text";
        }
    }


    public interface Callback {
        void PostUploadFailed(String errorCode, Post post);

        void PostUploadCompleted(HashMap<String, String> postData);

        void TaskCompleted();

        void onProgressUpdate(long uploadedBytes,long totalBytes);
    }
}
