package com.ralvero.okhttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hooks OkHttpManager calls for one request, on OkHttp's own threads. T is the type handed to
 * onSuccess (the body text).
 */
public abstract class BaseCallBack<T> {

    /**
     * OkHttpManager calls this on the caller's thread before enqueueing, unlike the other hooks,
     * which run on OkHttp's threads.
     */
    protected abstract void OnRequestBefore(Request request);

    protected abstract void inProgress(int progress, long total, int id);

    protected abstract void onFailure(Call call, IOException e);

    protected abstract void onResponse(Response response);

    protected abstract void onSuccess(Call call, Response response, T t);

    protected abstract void onError(Call call, int statusCode, Exception e);
}
