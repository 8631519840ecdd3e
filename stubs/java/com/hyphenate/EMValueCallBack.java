// Stand-in for the chat SDK's EMValueCallBack (the served SDK needs Android-only native libraries and
// its vendor's cloud): the result of a call that hands back a value, told on the main thread.
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
