// TEMP-CHAT-STUB
// Stand-in for the chat SDK's EMCallBack (temporary copy until the chat SDK stand-in is merged).
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
