/*
 * Sends HTTP requests through AndroidNetworking and reports each JSON result to a listener along
 * with the caller's tag, so one listener can tell replies apart. postCustom and uploadCustom
 * report to a listener passed with the call. post, put, get and upload report to the instance's
 * apiResponseListener, and when authorizationListener is set they send unauthorized_access errors
 * there instead. post and get also handle user_suspended by ending the session and reopening
 * Startup. The held context is used for that step.
 */
package com.cyberel.socialapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.cyberel.socialapp.helper.Startup;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class NetworkManager {


    /**
     * Receives every outcome: the parsed body, or null or an empty object when an error body
     * cannot be parsed; whether it counts as an error; and the tag given with the request.
     */
    public interface onAPIResponseListener {
        void onResponseReceived(JSONObject response, boolean hasError, String tag);
    }

    /**
     * Called in place of the response listener when an error body's error.code is
     * unauthorized_access, in post, put, get and upload only. It gets the inner error object, not
     * the whole body.
     */
    public interface onAuthorizationListener {
        void onAuthError(JSONObject errorObject, ANError anError, String tag);
    }

    /**
     * These public listeners may be null or be replaced later; every callback checks for null
     * before calling them.
     */
    public onAuthorizationListener authorizationListener;
    public onAPIResponseListener apiResponseListener;
    /**
     * Used to build SessionManager, and, when it is an Activity, to show a toast and start Startup
     * for a suspended user.
     */
    public Context context;

    /**
     * With this constructor, results of post, put, get and upload reach no one unless
     * apiResponseListener is assigned afterwards.
     */
    public NetworkManager(Context context) {
        this.context = context;
    }

    public NetworkManager(Context context, onAPIResponseListener apiResponseListener) {
        this.context = context;
        this.apiResponseListener = apiResponseListener;
    }

    public NetworkManager(Context context, onAPIResponseListener apiResponseListener, onAuthorizationListener authorizationListener) {
        this.context = context;
        this.apiResponseListener = apiResponseListener;
        this.authorizationListener = authorizationListener;
    }


    /**
     * Reports only to responseCall and never consults the instance listeners, so
     * authorizationListener plays no part here.
     */
    public void uploadCustom(String URL, File file
            , HashMap<String, String> body
            , HashMap<String, String> headers
            , Priority priority
            , final String tag
            , final onAPIResponseListener responseCall
            , UploadProgressListener listener) {
        // The file goes as a multipart part named content and each body entry as a multipart
        // parameter. The progress listener is attached after build and before the request is sent.
        AndroidNetworking.upload(Config.toServer(URL))
                .addMultipartFile("content", file)
                .addMultipartParameter(body)
                .addHeaders(headers)
                .setPriority(priority)
                .build()
                .setUploadProgressListener(listener)
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply parsed as a success still counts as an error if its JSON has an
                        // error key: {"error":{...}} is reported with hasError true.
                        if (responseCall != null)
                            responseCall.onResponseReceived(response, response.has("error"), tag);
                    }

                    @Override
                    public void onError(ANError anError) {

                        if (responseCall != null) {
                            try {
                                // An error body that is not JSON, or none at all (no reply), ends
                                // in the catch, and the listener gets a null response.
                                JSONObject errorObject = new JSONObject(anError.getErrorBody());
                                // Every branch gives the listener the whole parsed body with
                                // hasError true, whatever the code. If error has no code string,
                                // getString throws and the catch reports null.
                                if (errorObject.has("error")) {
                                    JSONObject error = errorObject.getJSONObject("error");
                                    if (error.getString("code").equals("unauthorized_access")) {
                                        responseCall.onResponseReceived(errorObject, true, tag);
                                    } else {
                                        responseCall.onResponseReceived(errorObject, true, tag);
                                    }
                                } else
                                    responseCall.onResponseReceived(errorObject, true, tag);
                            } catch (JSONException | NullPointerException e) {
                                responseCall.onResponseReceived(null, true, tag);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Posts body as form fields with the given headers. It uses no custom OkHttp client and
     * reports to responseCall, handling errors the same way uploadCustom does.
     */
    public void postCustom(String URL,
                           HashMap<String, String> body,
                           HashMap<String, String> headers,
                           Priority priority,
                           final String tag,
                           final onAPIResponseListener responseCall) {
        AndroidNetworking.post(Config.toServer(URL))
                .addBodyParameter(body)
                .addHeaders(headers)
                .setPriority(priority)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (responseCall != null)
                            responseCall.onResponseReceived(response, response.has("error"), tag);
                    }

                    @Override
                    public void onError(ANError anError) {

                        if (responseCall != null) {

                            try {
                                // As in uploadCustom, an error body that is absent or not JSON
                                // ends in the catch, and the listener gets null.
                                JSONObject errorObject = new JSONObject(anError.getErrorBody());

                                if (errorObject.has("error")) {
                                    JSONObject error = errorObject.getJSONObject("error");
                                    if (error.getString("code").equals("unauthorized_access")) {
                                        responseCall.onResponseReceived(errorObject, true, tag);
                                    } else {
                                        responseCall.onResponseReceived(errorObject, true, tag);
                                    }
                                } else
                                    responseCall.onResponseReceived(errorObject, true, tag);
                            } catch (JSONException | NullPointerException e) {
                                responseCall.onResponseReceived(null, true, tag);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


    /**
     * Posts form fields and reports to apiResponseListener. Errors are sorted by error.code:
     * unauthorized_access goes to authorizationListener when it is set, user_suspended ends the
     * session, and any other code reaches the response listener with the parsed body.
     */
    public void post(String URL,
                     HashMap<String, String> body,
                     HashMap<String, String> headers,
                     Priority priority,
                     final String tag) {

        // A new client is built on each call, so the 20 second connect, read and write timeouts
        // and the disabled retry apply only to this request.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        // Attaching the client here makes this request use it instead of the library's shared one.
        AndroidNetworking.post(Config.toServer(URL))
                .addBodyParameter(body)
                .addHeaders(headers)
                .setPriority(priority)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (apiResponseListener != null)
                            apiResponseListener.onResponseReceived(response, response.has("error"), tag);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The raw error body is logged before the listener check, so it appears
                        // even when no listener is set.
                        Log.e("Networkmanager", "error : " + anError.getErrorBody());
                        if (apiResponseListener != null) {

                            try {
                                JSONObject errorObject = new JSONObject(anError.getErrorBody());

                                if (errorObject.has("error")) {
                                    JSONObject error = errorObject.getJSONObject("error");
                                    if (error.getString("code").equals("unauthorized_access")) {
                                        if (authorizationListener != null) {
                                            // The auth listener receives the inner error object
                                            // and the ANError, not the whole body.
                                            authorizationListener.onAuthError(error, anError, tag);
                                        } else
                                            apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    } else if (error.getString("code").equals("user_suspended")) {
                                        // For user_suspended the response listener is never
                                        // called. When a session is logged, all pending requests
                                        // are cancelled. The toast, the session clear and the
                                        // restart follow only when context is an Activity;
                                        // otherwise nothing more happens.
                                        if (new SessionManager(context).isLogged()) {
                                            AndroidNetworking.cancelAll();
                                            if (context instanceof Activity) {

                                                Toast.makeText(context, "Your session with the server has expired. Please log back in again.", Toast.LENGTH_SHORT).show();
                                                //session expired. relogin now
                                                new SessionManager(context).clearSession();
                                                // The session is cleared before Startup opens.
                                                // finishAffinity then finishes this activity and
                                                // those below it with the same affinity, so going
                                                // back cannot reach a logged-in screen.
                                                context.startActivity(new Intent(context, Startup.class));
                                                ((Activity) context).finishAffinity();
                                                ((Activity) context).overridePendingTransition(R.anim.slide_from_left, R.anim.fade_out);
                                            }
                                        }
                                    } else {
                                        // Codes other than the two handled above reach the
                                        // response listener with the full parsed body.
                                        apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    }
                                } else
                                    apiResponseListener.onResponseReceived(errorObject, true, tag);
                            } catch (Exception e) {
                                // Any exception in this block, including a missing body or a
                                // missing code string, is logged with the tag and reported as a
                                // null response.
                                Log.e("NetworkManager", "tag: " + tag + "\n" + e.getMessage());
                                apiResponseListener.onResponseReceived(null, true, tag);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends form fields with PUT, using no custom client. unauthorized_access goes to
     * authorizationListener when it is set. user_suspended gets no special handling and reaches
     * apiResponseListener like any other code.
     */
    public void put(String URL,
                    HashMap<String, String> body,
                    HashMap<String, String> headers,
                    Priority priority,
                    final String tag) {

        AndroidNetworking.put(Config.toServer(URL))
                .addBodyParameter(body)
                .addHeaders(headers)
                .setPriority(priority)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (apiResponseListener != null)
                            apiResponseListener.onResponseReceived(response, response.has("error"), tag);
                    }

                    @Override
                    public void onError(ANError anError) {

                        if (apiResponseListener != null) {

                            try {
                                // A null error body throws a NullPointerException rather than a
                                // JSONException, so it falls to the general catch below. Both
                                // catches report null.
                                JSONObject errorObject = new JSONObject(anError.getErrorBody());

                                if (errorObject.has("error")) {
                                    JSONObject error = errorObject.getJSONObject("error");
                                    if (error.getString("code").equals("unauthorized_access")) {
                                        if (authorizationListener != null) {
                                            authorizationListener.onAuthError(error, anError, tag);
                                        } else
                                            apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    } else {
                                        apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    }
                                } else
                                    apiResponseListener.onResponseReceived(errorObject, true, tag);
                            } catch (JSONException e) {
                                apiResponseListener.onResponseReceived(null, true, tag);
                                e.printStackTrace();
                            } catch (Exception e) {
                                apiResponseListener.onResponseReceived(null, true, tag);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends body as URL query parameters, not as a request body. Error routing matches post,
     * including the user_suspended logout.
     */
    public void get(String URL,
                    HashMap<String, String> body,
                    HashMap<String, String> headers,
                    Priority priority,
                    final String tag) {

        // The 5 second connect and read timeouts apply only to this request. Write timeout and
        // retry keep OkHttp's defaults.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        // Each map entry becomes a query parameter, so {"page":"2"} adds page=2 to the URL.
        AndroidNetworking.get(Config.toServer(URL))
                .addQueryParameter(body)
                .addHeaders(headers)
                .setPriority(priority)
                .setOkHttpClient(okHttpClient)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (apiResponseListener != null)
                            apiResponseListener.onResponseReceived(response, response.has("error"), tag);
                    }

                    @Override
                    public void onError(ANError anError) {

                        if (apiResponseListener != null) {

                            try {

                                // The tag and raw error body are logged only when a listener is
                                // set, and before parsing, so unparsable bodies are still
                                // recorded.
                                Log.e("NetworkManager", "tag: " + tag);
                                Log.e("NetworkManager", "response: " + anError.getErrorBody());

                                JSONObject errorObject = new JSONObject(anError.getErrorBody());
                                if (errorObject.has("error")) {
                                    JSONObject error = errorObject.getJSONObject("error");
                                    if (error.getString("code").equals("unauthorized_access")) {
                                        if (authorizationListener != null) {
                                            authorizationListener.onAuthError(error, anError, tag);
                                        } else
                                            apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    } else if (error.getString("code").equals("user_suspended")) {
                                        // As in post, a suspended user with a logged session
                                        // cancels every pending request, and the listener is not
                                        // told.
                                        if (new SessionManager(context).isLogged()) {
                                            AndroidNetworking.cancelAll();
                                            if (context instanceof Activity) {

                                                Toast.makeText(context, "Your session with the server has expired. Please log back in again.", Toast.LENGTH_SHORT).show();
                                                //session expired. relogin now
                                                new SessionManager(context).clearSession();
                                                context.startActivity(new Intent(context, Startup.class));
                                                ((Activity) context).finishAffinity();
                                                ((Activity) context).overridePendingTransition(R.anim.slide_from_left, R.anim.fade_out);

                                            }
                                        }
                                    } else {
                                        apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    }
                                } else
                                    apiResponseListener.onResponseReceived(errorObject, true, tag);
                            } catch (JSONException e) {
                                // A null or non-JSON error body ends here or in the next catch,
                                // and the listener receives null.
                                apiResponseListener.onResponseReceived(null, true, tag);
                                e.printStackTrace();
                            } catch (Exception e) {
                                apiResponseListener.onResponseReceived(null, true, tag);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the same multipart shape as uploadCustom, but reports to apiResponseListener and sends
     * unauthorized_access to authorizationListener when it is set. user_suspended is passed on
     * like any other code.
     */
    public void upload(String URL, File file
            , HashMap<String, String> body
            , HashMap<String, String> headers
            , Priority priority
            , final String tag
            , UploadProgressListener listener) {
        AndroidNetworking.upload(Config.toServer(URL))
                .addMultipartFile("content", file)
                .addMultipartParameter(body)
                .addHeaders(headers)
                .setPriority(priority)
                .build()
                .setUploadProgressListener(listener)
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (apiResponseListener != null)
                            apiResponseListener.onResponseReceived(response, response.has("error"), tag);
                    }

                    @Override
                    public void onError(ANError anError) {

                        if (apiResponseListener != null) {

                            try {


                                // Logs the URL exactly as it was passed to this method, alongside
                                // the ANError.
                                Log.e("Network", "error: " + anError.toString() + "\nlink: " + URL);

                                JSONObject errorObject = new JSONObject(anError.getErrorBody());
                                if (errorObject.has("error")) {
                                    JSONObject error = errorObject.getJSONObject("error");
                                    if (error.getString("code").equals("unauthorized_access")) {
                                        if (authorizationListener != null) {
                                            authorizationListener.onAuthError(error, anError, tag);
                                        } else
                                            apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    } else {
                                        // Codes other than unauthorized_access, user_suspended
                                        // included, reach the listener with the whole parsed body.
                                        apiResponseListener.onResponseReceived(errorObject, true, tag);
                                    }
                                } else
                                    apiResponseListener.onResponseReceived(errorObject, true, tag);
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                                // Here a non-JSON or missing error body yields an empty JSONObject
                                // rather than null, unlike the other methods.
                                if (apiResponseListener != null)
                                    apiResponseListener.onResponseReceived(new JSONObject(), true, tag);
                            }
                        }
                    }
                });
    }
}
