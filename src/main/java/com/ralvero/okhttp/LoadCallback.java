/*
 * Gives the request lifecycle hooks from BaseCallBack default bodies that write an error-level log
 * line under one tag, so subclasses override only the hooks they need; the before-request hook
 * does nothing.
 */
package com.ralvero.okhttp;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class LoadCallback<T> extends BaseCallBack<T> {

    private static final String TAG = "LoadCallback";
    private Context mContext;

    public LoadCallback(Context context) {
        mContext = context;
    }

    @Override
    protected void OnRequestBefore(Request request) {
    }


    @Override
    protected void inProgress(int progress, long total, int id) {
        // Logs a fixed message only; progress, total and id are not written.
        Log.e(TAG, "inProgress");
    }

    @Override
    protected void onFailure(Call call, IOException e) {
        Log.e(TAG, "onFailure:" + e.toString());
    }

    @Override
    protected void onSuccess(Call call, Response response, T t) {
        Log.e(TAG, "onSuccess:" + response.toString());
    }

    @Override
    protected void onError(Call call, int statusCode, Exception e) {
        // Only the status code is logged, not the exception.
        Log.e(TAG, "onError:" + statusCode);
    }

}
