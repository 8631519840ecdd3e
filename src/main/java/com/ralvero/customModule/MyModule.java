/*
 * Native module named "MyModule" that lets JavaScript start activities by class name, optionally
 * waiting for a string result, trigger a delayed event, and list device videos from MediaStore.
 * Its constructor stores the context in EventSender.myContext, which both the delayed event and
 * the video query read, so the most recently constructed instance's context is the one used.
 * Results of started activities are read from MainActivity.blockingQueue by a helper thread
 * started for each call.
 */
package com.ralvero.customModule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ralvero.MainActivity;
import com.ralvero.videos.EntityVideo;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * JS-facing module; its constructor also publishes the context into EventSender.myContext, which
 * getVideoList and EventSender.sendEventLater rely on.
 */
public class MyModule extends ReactContextBaseJavaModule {
    public MyModule(ReactApplicationContext context) {
        super(context);
        // Static and overwritten on each construction; sendEventLater and getVideoList read it
        // later without holding a reference to this module.
        EventSender.myContext = context;
    }

    @ReactMethod
    public void sendFromNative(){
        // Returns at once; the event fires about three seconds later from a new thread.
        new EventSender().sendEventLater();
    }

    @ReactMethod
    public void intentActivityWithParams(String activityName, String params) {
        try {
            Activity currentActivity = getCurrentActivity();
            if(currentActivity != null) {
                // activityName must be a fully qualified class name such as
                // com.ralvero.MainActivity; otherwise Class.forName throws and the catch below
                // rethrows.
                Class activityClass = Class.forName(activityName);
                Intent intent = new Intent(currentActivity, activityClass);
                intent.putExtra("params", params);
                currentActivity.startActivity(intent);
            }
        } catch(Exception e) {
            // Any failure, such as an unknown class or an activity that cannot be started, reaches
            // JavaScript as a JSApplicationIllegalArgumentException carrying the original message.
            throw new JSApplicationIllegalArgumentException(
                    "Could not open the activity : " + e.getMessage());
        }
    }

    /**
     * Waits on a thread of its own on MainActivity.blockingQueue until a result is put there, then
     * hands it to onSuccess; the calling thread returns at once.
     */
    @ReactMethod
    public void intentActivityForResult(String activityName, String params, int code, Callback onSuccess, Callback onFail) {
        try {
            Activity currentActivity = getCurrentActivity();
            // If there is no current activity, nothing starts and neither callback is invoked.
            if(currentActivity != null) {
                Class activityClass = Class.forName(activityName);
                Intent intent = new Intent(currentActivity, activityClass);
                intent.putExtra("params", params);
                // code is passed through as the request code; this method never reads it back.
                currentActivity.startActivityForResult(intent, code);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // take() blocks this helper thread until an element is available; each
                            // pending call consumes exactly one, so with several calls in flight
                            // results are handed out in queue order.
                            String intentResult = MainActivity.blockingQueue.take();
                            onSuccess.invoke(intentResult);
                        } catch (InterruptedException e) {
                            onFail.invoke(e.getMessage());
                        }
                    }
                }).start();
            }
        } catch(Exception e) {
            onFail.invoke(e.getMessage());
            throw new JSApplicationIllegalArgumentException(
                    "Could not open the activity : " + e.getMessage());
        }
    }

    /**
     * Resolves with a JSON array string of all videos, as MyUtils.getVideoList does for those it
     * keeps.
     */
    @ReactMethod
    public void getVideoList(Promise promise){
        List<EntityVideo> list = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        String[] videoColumns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};

        // A null cursor resolves with "[]" rather than rejecting.
        Cursor mc = EventSender.myContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, null);
        if(mc == null) {
            promise.resolve(MyUtils.arrayList2JsonArray(list));
            return;
        }
        if (mc.moveToFirst()) {
            do {
                EntityVideo video = new EntityVideo();
                int video_id = mc.getInt(mc.getColumnIndex(MediaStore.Video.Media._ID));
                // Looks up thumbnails whose VIDEO_ID equals this row's _ID, e.g. selection
                // "video_id=42"; the thumbnail path stays unset when no row matches.
                Cursor thumCursor = EventSender.myContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + video_id, null, null);

                if (thumCursor.moveToFirst()) {
                    String thumbPath = thumCursor.getString(thumCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    video.setThumbPath(thumbPath);
                }
                thumCursor.close();
                video.setPath(mc.getString(mc.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                video.setDuration(mc.getInt(mc.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                list.add(video);
            } while (mc.moveToNext());
        }
        // Closed only after the whole loop, since each row is read while the cursor is positioned
        // on it.
        mc.close();
        promise.resolve(MyUtils.arrayList2JsonArray(list));
    }

    @Override
    public String getName() { return "MyModule";
    }
}
