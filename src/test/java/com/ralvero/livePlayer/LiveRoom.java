package com.ralvero.livePlayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.ralvero.okhttp.OkHttpManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import appserver.AppServer;

/**
 * Opens the live room as the JS app does (MyModule.intentActivityWithParams hands the JSON to the
 * screen as the "params" extra), with the app server stand-in running and the user logged in to chat.
 */
public final class LiveRoom {
    static final String USER = "u100";
    static final String HOST = "h200";
    static final String LIVE_ROOM = "live1";
    static final String CHAT_ROOM = "chat1";

    private LiveRoom() {
    }

    /** A fresh app server and chat server, and USER logged in to chat. */
    public static void freshServers() {
        AppServer.start();
        AppServer.reset();
        AppServer.setHost(LIVE_ROOM, HOST);
        EMClient.reset();
        // onError throws on whichever thread delivers the callback. The idle below lets a callback
        // posted to the main looper run before any test starts.
        EMClient.getInstance().login(USER, "secret", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        idle();
    }

    public static JSONObject params() throws Exception {
        return new JSONObject()
                .put("userId", USER).put("userName", "Anna").put("userStar", "3")
                .put("userHeadImage", AppServer.imageUrl("avatar.png"))
                .put("liveRoomId", LIVE_ROOM).put("chatRoomId", CHAT_ROOM).put("stream", "stream1")
                .put("hostId", HOST).put("hostCharm", "520").put("hostImage", AppServer.imageUrl("avatar.png"))
                .put("hostName", "Bob").put("liveTitle", "Evening live").put("playUrl", "")
                .put("isFollow", "0");
    }

    public static ActivityController<LivePlayerActivity> open(JSONObject params) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("params", params.toString());
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<LivePlayerActivity> room = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
        idle();
        return room;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers from the app server arrive on other threads). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // The whole wait is capped at 10 seconds. The condition is checked after each idle, so a
        // condition that already holds returns at once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
            // Yielding lets the server and HTTP threads make progress between polls.
            Thread.yield();
        }
    }

    /** Runs the main looper until the app's HTTP client has no call queued or running, and once more. */
    static void idleHttp() throws Exception {
        // This reads the private field by name, so renaming mClient makes this helper throw
        // NoSuchFieldException.
        Field client = OkHttpManager.class.getDeclaredField("mClient");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(OkHttpManager.getInstance())).dispatcher();
        // The counts can reach zero after a call ends but before the main-thread work it posted
        // has run. The idle that follows runs that work.
        idleUntil("HTTP calls", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        idle();
    }
}
