package com.ralvero.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttpClient. Requests run asynchronously and the callback is called on OkHttp's
 * threads; callers post to the UI thread themselves.
 */
public class OkHttpManager {

    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static OkHttpManager sInstance;

    /**
     * A single client, so all requests share its connection pool and dispatcher.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    private OkHttpManager() {
    }

    public static synchronized OkHttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpManager();
        }
        return sInstance;
    }

    /**
     * GET: onResponse first, then onSuccess with the body text for a 2xx answer or onError with
     * the status code otherwise; onFailure when no answer comes.
     */
    public <T> void getRequest(String url, final BaseCallBack<T> callback) {
        Request request = new Request.Builder().url(url).build();
        callback.OnRequestBefore(request);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call call, Response response) {
                // The response is closed when this block ends, so callbacks must not keep it or
                // its body for later.
                try (response) {
                    // This runs for every answer, before the status check. It must not read the
                    // body, which can be read only once and is needed by onSuccess.
                    callback.onResponse(response);
                    if (response.isSuccessful()) {
                        // The cast is unchecked. T must be String, or the caller gets a
                        // ClassCastException when it uses the value.
                        callback.onSuccess(call, response, (T) response.body().string());
                    } else {
                        callback.onError(call, response.code(), new IOException("HTTP " + response.code()));
                    }
                } catch (IOException e) {
                    // A body that fails to read goes to onFailure, as if no answer had come.
                    callback.onFailure(call, e);
                }
            }
        });
    }

    /**
     * GET of a file: a 2xx answer goes to onResponse, which reads the body itself; other codes go
     * to onError, a failed request to onFailure. tag is attached to the request (null for none).
     */
    public <T> void asynDownloadFile(String url, Object tag, final BaseCallBack<T> callback) {
        Request request = new Request.Builder().url(url).tag(tag).build();
        callback.OnRequestBefore(request);
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed when onResponse returns, so the file must be read
                // completely inside that callback.
                try (response) {
                    if (response.isSuccessful()) {
                        callback.onResponse(response);
                    } else {
                        callback.onError(call, response.code(), new IOException("HTTP " + response.code()));
                    }
                }
            }
        });
    }
}
