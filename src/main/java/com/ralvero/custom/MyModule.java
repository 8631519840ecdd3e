/*
 * Exposes native abilities to JS as the "MyModule" module: opening activities by class name,
 * waiting for an activity's answer, listing device videos, logging in and out of an EMClient chat
 * server, and firing a delayed test event. Results go back through callbacks or a promise. The
 * constructor stores its context in EventSender.myContext, and both the event sender and the video
 * query read it from there.
 */
package com.ralvero.custom;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.ralvero.MainActivity;
import com.ralvero.videos.EntityVideo;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.List;

import org.dync.giftlibrary.util.ThreadUtil;

/**
 * 提供 native 能力给js调用的类
 */



public class MyModule extends ReactContextBaseJavaModule {

    public MyModule(ReactApplicationContext myContext) {
        super(myContext);

        // EventSender.sendEventLater and getVideoList read this static field, so it must be set
        // before either of them runs.
        EventSender.myContext = myContext;  //将上下文进行传递
    }


    @ReactMethod
    public void sendFromNative() {    //提供给js调用的方法
        // Returns at once; the event reaches JS about three seconds later, from a separate thread.
        new EventSender().sendEventLater();
    }




    @ReactMethod
    public void intentActivityWithParams(String intentActivity, String params) {
        try {
            Activity currentActivity = getCurrentActivity();
            // With no foreground activity the call does nothing and reports no error.
            if (null != currentActivity) {
                // The name must be fully qualified, such as "com.ralvero.MainActivity"; an unknown
                // name throws ClassNotFoundException, which the catch turns into
                // JSApplicationIllegalArgumentException for JS.
                Class toActivity = Class.forName(intentActivity);
                Intent intent = new Intent(currentActivity, toActivity);
                intent.putExtra("params", params);// 向被打开方传递参数
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            throw new JSApplicationIllegalArgumentException(
                    "Could not open the activity : " + e.getMessage());
        }
    }

    // 打开聊天对话界面
    @ReactMethod
    public void intentChatActivity(String intentActivity, String userId) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (null != currentActivity) {
                Class toActivity = Class.forName(intentActivity);
                Intent intent = new Intent(currentActivity, toActivity);
                // This works like intentActivityWithParams, but the opened activity gets the value
                // under the "userId" extra instead of "params".
                intent.putExtra("userId", userId);
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            throw new JSApplicationIllegalArgumentException(
                    "Could not open the activity : " + e.getMessage());
        }
    }

    /*打开本地activity 并获取respond*/
    @ReactMethod
    public void intentActivityForResult(String intentActivity, String params,
                                        int requestCode, Callback successCallBack, Callback errorCallback) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (null != currentActivity) {  //若activity存在时
                Class toActivity = Class.forName(intentActivity);
                Intent intent = new Intent(currentActivity, toActivity);
                intent.putExtra("params", params);// 向被打开方传递参数
                // The platform only receives the request code; the answer is read from
                // MainActivity.blockingQueue below.
                currentActivity.startActivityForResult(intent, requestCode);
                // The answer is awaited on a thread of its own, so the native modules thread
                // stays free for JS's other calls meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // take() blocks until a string is put on the shared queue and then removes
                        // it, so each string reaches only one waiting caller.
                        try {
                            //获取返回值
                            String msg =   MainActivity.blockingQueue.take(); //阻塞等待被打开的activity返回结果
                            //执行成功回调
                            successCallBack.invoke(msg);
                        } catch (InterruptedException e) {
                            // An interrupt while waiting sends the exception message to
                            // errorCallback instead of successCallback.
                            errorCallback.invoke(e.getMessage());
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            //执行失败回调
            errorCallback.invoke(e.getMessage());
            // After errorCallback has run, the exception is also thrown to the bridge.
            throw new JSApplicationIllegalArgumentException(
                    "Could not open the activity : " + e.getMessage());
        }
    }


    /**
     * The list is built with the static context set by the constructor, and reaches JS as a JSON
     * array string.
     */
    @ReactMethod
    public void getVideoList(Promise promise){

        List<EntityVideo> videoList  = new ArrayList<>();  //视频数组

        final String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        final String[] mediaColumns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};

        // Queries every video on external storage for its id, file path and duration, with no
        // filter or sort order, so rows come in the provider's default order.
        Cursor cursor = EventSender.myContext.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EntityVideo video = new EntityVideo();
                    Integer id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Video.Media._ID));
                    // One extra query per video fetches its thumbnail row by VIDEO_ID; for id 42
                    // the selection reads "video_id=42".
                    Cursor thumbCursor = EventSender.myContext.getContentResolver().query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);

                    // setThumbPath is not called for a video that has no thumbnail row.
                    if (thumbCursor.moveToFirst()) {
                        video.setThumbPath(thumbCursor.getString(thumbCursor
                                .getColumnIndex(MediaStore.Video.Thumbnails.DATA)));
                    }
                    // Each thumbnail cursor is closed inside the loop, so they do not pile up
                    // across many videos.
                    thumbCursor.close();
                    // 获取文件路径
                    String url = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    video.setPath(url);

                    //获取视频时长
                    int duration = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    // Duration is read as an int of milliseconds, the unit the media store
                    // records.
                    video.setDuration(duration);

                    // 保存到视频数组中
                    videoList.add(video);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after every row has been read.
            cursor.close();

        }

        // No cursor or no rows give "[]".
        promise.resolve(MyUtils.arrayList2JsonArray(videoList));


    }


    // 登录环信聊天服务器
    @ReactMethod
    public void loginHXChatRoom(String username, String token,final Callback resultCallback) {

            //token:验证密码
            //callback:接口回调

            EMClient.getInstance().login(username, token, new EMCallBack() {

                // Loading of groups and conversations is posted to the UI thread, while "success"
                // is invoked right after posting, so JS can hear of success before that loading
                // finishes.
                @Override
                public void onSuccess() {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //加载所有群组和会话到内存
                            EMClient.getInstance().groupManager().loadAllGroups();
                            EMClient.getInstance().chatManager().loadAllConversations();
                            Log.i("loginHXChatRoom","\u767b\u5f55\u804a\u5929\u670d\u52a1\u5668\u6210\u529f\uff01");
                        }
                    });
                    resultCallback.invoke("success");
                }

                // JS receives only "fail"; the error code and message are not passed on.
                @Override
                public void onError(int code, final String message) {
                    Log.d("loginHXChatRoom","\u767b\u5f55\u804a\u5929\u670d\u52a1\u5668\u5931\u8d25\uff01");
                    resultCallback.invoke("fail");
                }

                // Progress updates are ignored.
                @Override
                public void onProgress(int progress, String status) {
                }
            });

    }


    @ReactMethod
    public void loginOutHXChatRoom(final Callback resultCallback) {

        // JS receives only "success" or "fail", with no error detail.
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                resultCallback.invoke("success");
            }

            @Override
            public void onError(int i, String s) {
                resultCallback.invoke("fail");
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });


    }




    @Override
    public String getName() {
        // JS looks the module up by this name, as NativeModules.MyModule.
        return "MyModule";
    }

}
