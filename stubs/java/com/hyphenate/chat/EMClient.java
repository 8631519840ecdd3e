// Stand-in for the chat SDK's EMClient (the served SDK needs Android-only native libraries and its
// vendor's cloud): this process's client of the in-process chat server (EMServer). It holds the
// signed-in user and the managers. Calls change the state at once; their callbacks and the listeners'
// events are posted to the main thread, as the SDK tells them later from its own thread.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;

public class EMClient {
    static final int ERROR_INVALID_USER_NAME = 101;
    static final int ERROR_INVALID_PASSWORD = 102;
    static final int ERROR_NOT_LOGGED_IN = 201;
    static final int ERROR_INVALID_ROOM_ID = 600;

    private static EMClient instance = new EMClient();

    private volatile String currentUser;
    private final EMChatManager chatManager = new EMChatManager();
    private final EMChatRoomManager chatroomManager = new EMChatRoomManager(this);
    private final EMGroupManager groupManager = new EMGroupManager();

    public static synchronized EMClient getInstance() {
        return instance;
    }

    /** For tests: a new client (signed out, no conversations, no listeners) and an empty server. */
    public static void reset() {
        synchronized (EMClient.class) {
            instance = new EMClient();
        }
        EMServer.clear();
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    String currentUser() {
        return currentUser;
    }

    /** Both name and password non-empty: signed in as that user; anything else: onError. */
    public void login(String userName, String password, final EMCallBack callback) {
        if (TextUtils.isEmpty(userName)) {
            post(() -> callback.onError(ERROR_INVALID_USER_NAME, "user name is empty"));
        } else if (TextUtils.isEmpty(password)) {
            post(() -> callback.onError(ERROR_INVALID_PASSWORD, "password is empty"));
        } else {
            currentUser = userName;
            post(callback::onSuccess);
        }
    }

    /** Signs out: the user leaves the rooms it is in and the conversations are unloaded from memory. */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        String user = currentUser;
        currentUser = null;
        if (user != null) {
            EMServer.leaveAll(user);
        }
        chatManager.unloadAll();
        post(callback::onSuccess);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
