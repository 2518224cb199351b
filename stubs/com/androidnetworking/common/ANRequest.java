// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): built request and its builders, over OkHttp 3.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request, made by a builder. getAsJSONObject sends it with OkHttp's enqueue and reports the
 * outcome on the main thread.
 */
public class ANRequest {

    private static final Set<Call> CALLS = new HashSet<>();
    private static OkHttpClient defaultClient;

    private final OkHttpClient client;
    private final Request request;
    private final RuntimeException buildError;
    /**
     * Stored from the builder but never read, so every request goes through OkHttp's dispatcher in
     * plain enqueue order, unlike the library, whose own executor runs queued requests by their
     * Priority.
     */
    private final Priority priority;
    private UploadProgressListener uploadProgressListener;
    private volatile Call call;

    ANRequest(OkHttpClient client, Request request, RuntimeException buildError, Priority priority) {
        this.client = client != null ? client : defaultClient();
        this.request = request;
        this.buildError = buildError;
        this.priority = priority;
    }

    /** The shared client used when a builder is given none (60 s timeouts). */
    public static synchronized OkHttpClient defaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return defaultClient;
    }

    /** Cancels every call in flight. */
    public static void cancelAllRequests() {
        List<Call> copy;
        synchronized (CALLS) {
            copy = new ArrayList<>(CALLS);
            CALLS.clear();
        }
        for (Call c : copy) {
            c.cancel();
        }
    }

    /** Reports the bytes of the request body written so far, on the main thread. */
    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        this.uploadProgressListener = listener;
        return this;
    }

    /**
     * Sends the request. A 2xx or 3xx reply whose body is a JSON object goes to onResponse; any
     * other outcome goes to onError.
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        if (request == null) {
            deliverError(null, listener, new ANError(ANError.REQUEST_ERROR, 0, null, buildError));
            return;
        }
        Request toSend = request;
        if (uploadProgressListener != null && request.body() != null) {
            toSend = request.newBuilder()
                    .method(request.method(), new ProgressBody(request.body(), uploadProgressListener))
                    .build();
        }
        final Call c = client.newCall(toSend);
        call = c;
        synchronized (CALLS) {
            CALLS.add(c);
        }
        c.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                finished(failed);
                deliverError(failed, listener, new ANError(ANError.CONNECTION_ERROR, 0, null, e));
            }

            @Override
            public void onResponse(Call done, Response response) {
                int code = response.code();
                String body;
                try (ResponseBody rb = response.body()) {
                    body = rb != null ? rb.string() : "";
                } catch (IOException e) {
                    onFailure(done, e);
                    return;
                }
                finished(done);
                if (code >= 400) {
                    deliverError(done, listener, new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, code, body, null));
                    return;
                }
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    deliverError(done, listener, new ANError(ANError.PARSE_ERROR, code, body, e));
                    return;
                }
                onMain(done, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResponse(json);
                        }
                    }
                });
            }
        });
    }

    private static void finished(Call c) {
        synchronized (CALLS) {
            CALLS.remove(c);
        }
    }

    private static void deliverError(Call c, final JSONObjectRequestListener listener, final ANError error) {
        onMain(c, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /** Runs the task on the main thread unless the call has been cancelled by then. */
    private static void onMain(final Call c, final Runnable task) {
        if (c != null && c.isCanceled()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (c == null || !c.isCanceled()) {
                    task.run();
                }
            }
        });
    }

    /** Request body that counts the bytes its delegate writes. */
    private final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final UploadProgressListener listener;

        ProgressBody(RequestBody delegate, UploadProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            // About one report per percent, and always one at the end.
            final long step = total > 0 ? Math.max(total / 100, 1) : 64 * 1024;
            ForwardingSink counting = new ForwardingSink(sink) {
                long written;
                long reported;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    if (written - reported >= step || written == total) {
                        reported = written;
                        final long now = written;
                        onMain(call, new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(now, total);
                            }
                        });
                    }
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }

    /** Shared builder parts: headers, priority and client. */
    public abstract static class Builder<B extends Builder<B>> {
        final String url;
        final String method;
        final Map<String, String> headers = new LinkedHashMap<>();
        Priority priority = Priority.MEDIUM;
        OkHttpClient client;

        Builder(String url, String method) {
            this.url = url;
            this.method = method;
        }

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }

        /** Adds every entry; a null map adds nothing. */
        public B addHeaders(Map<String, String> map) {
            putAll(headers, map);
            return self();
        }

        public B setPriority(Priority priority) {
            this.priority = priority;
            return self();
        }

        /** Client for this request only, instead of the shared one. */
        public B setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return self();
        }

        HttpUrl httpUrl() {
            HttpUrl parsed = url != null ? HttpUrl.parse(url) : null;
            if (parsed == null) {
                throw new IllegalArgumentException("unexpected url: " + url);
            }
            return parsed;
        }

        abstract RequestBody body();

        public ANRequest build() {
            try {
                Request.Builder rb = new Request.Builder().url(httpUrl());
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    rb.addHeader(h.getKey(), h.getValue());
                }
                rb.method(method, body());
                return new ANRequest(client, rb.build(), null, priority);
            } catch (RuntimeException e) {
                return new ANRequest(client, null, e, priority);
            }
        }
    }

    /** GET with query parameters. */
    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        private final Map<String, String> query = new LinkedHashMap<>();

        public GetRequestBuilder(String url) {
            super(url, "GET");
        }

        /** Adds every entry to the query string; a null map adds nothing. */
        public GetRequestBuilder addQueryParameter(Map<String, String> map) {
            putAll(query, map);
            return this;
        }

        @Override
        HttpUrl httpUrl() {
            HttpUrl.Builder b = super.httpUrl().newBuilder();
            for (Map.Entry<String, String> e : query.entrySet()) {
                b.addQueryParameter(e.getKey(), e.getValue());
            }
            return b.build();
        }

        @Override
        RequestBody body() {
            return null;
        }
    }

    /** Form-encoded POST or PUT. */
    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private final Map<String, String> fields = new LinkedHashMap<>();

        public PostRequestBuilder(String url, String method) {
            super(url, method);
        }

        /** Adds every entry to the form; a null map adds nothing (an empty form is sent). */
        public PostRequestBuilder addBodyParameter(Map<String, String> map) {
            putAll(fields, map);
            return this;
        }

        @Override
        RequestBody body() {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            return form.build();
        }
    }

    /** Multipart form POST with files and text fields. */
    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        private final Map<String, String> fields = new LinkedHashMap<>();
        private final Map<String, File> files = new LinkedHashMap<>();

        public MultiPartBuilder(String url) {
            super(url, "POST");
        }

        /** Adds a file part; a null file is skipped. */
        public MultiPartBuilder addMultipartFile(String key, File file) {
            if (key != null && file != null) {
                files.put(key, file);
            }
            return this;
        }

        /** Adds every entry as a text part; a null map adds nothing. */
        public MultiPartBuilder addMultipartParameter(Map<String, String> map) {
            putAll(fields, map);
            return this;
        }

        @Override
        RequestBody body() {
            MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : fields.entrySet()) {
                b.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                File f = e.getValue();
                String type = URLConnection.guessContentTypeFromName(f.getName());
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                b.addFormDataPart(e.getKey(), f.getName(), RequestBody.create(mediaType, f));
            }
            return b.build();
        }
    }

    /** Copies the entries that have both a key and a value. */
    static void putAll(Map<String, String> into, Map<String, String> from) {
        if (from == null) {
            return;
        }
        for (Map.Entry<String, String> e : from.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                into.put(e.getKey(), e.getValue());
            }
        }
    }
}
