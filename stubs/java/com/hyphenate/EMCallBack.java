// Stand-in for the chat SDK's EMCallBack (the served SDK needs Android-only native libraries and its
// vendor's cloud): the result of an EMClient call, told on the main thread.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
