/*
 * Exposes a React Native module, registered as "MyUtils", whose promise-based methods log in to
 * the Hyphenate chat client and list the device's videos. The constructor stores the React context
 * in a static field. The login callbacks use that field for toasts, and getVideoList uses it to
 * reach the content resolver, so a module instance must be built before either runs. getVideoList
 * walks the MediaStore video table and finds or generates a thumbnail for each entry through
 * getVideoThumbnail. It then passes the collected entities to arrayList2JsonArray and resolves the
 * promise with the resulting JSON array string.
 */
package com.ralvero.custom;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.ralvero.util.CommonUtils;
import com.ralvero.util.FileUtils;
import com.ralvero.videos.EntityVideo;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dync.giftlibrary.util.ThreadUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUtils extends ReactContextBaseJavaModule {

    private static final String TAG = "MyUtils";

    /**
     * Static and overwritten by each constructor call, so all users see the context of the most
     * recently built module.
     */
    public static ReactContext myContext;


    public MyUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        myContext = reactContext;
    }

    @ReactMethod
    public void loginEase(String username, String pwd, final Promise promise) {

        // The promise is not settled here but later, inside onSuccess or onError; onProgress does
        // nothing.
        EMClient.getInstance().login(username, pwd, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Like the failure path, posted to the UI thread for the toast; success resolves
                // the promise.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(myContext, "login success", Toast.LENGTH_SHORT).show();
                        promise.resolve("login success");
                    }
                });

            }

            @Override
            public void onError(int i, String s) {
                // Rejects with a fixed message only; the error code and text passed to onError are
                // dropped.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(myContext, "login failed", Toast.LENGTH_SHORT).show();
                        promise.reject("login failed");
                    }
                });

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    @Override
    public String getName() {
        // This string is the name JavaScript uses to look the module up among the native modules.
        return TAG;
    }

    //---------------------[视频列表]------------------------------------------

    public String ArrayList2String(List<EntityVideo> mArrayList) {
        // Joins each entity's toString with commas, then cuts the final comma: for two videos A
        // and B the result is "A,B". A null or empty list gives an empty string.
        String result = "";
        if (mArrayList != null && mArrayList.size() > 0) {
            for (EntityVideo video : mArrayList) {
                result += video + ",";
            }
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Builds one JSON object per entity with the keys thumbPath, duration, bitmap and path, and
     * returns the array as text. A JSONException from put is only printed, and the partly filled
     * object is still added to the array.
     */
    static String arrayList2JsonArray(List<EntityVideo> mArrayList) {
        JSONArray array = new JSONArray();
        int len = mArrayList.size();
        for (int i = 0; i < len; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("thumbPath", mArrayList.get(i).getThumbPath());
                item.put("duration", mArrayList.get(i).getDuration());
                item.put("bitmap", mArrayList.get(i).getBitmap());
                item.put("path", mArrayList.get(i).getPath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(item);
        }
        return array.toString();
    }


    @ReactMethod
    public void getVideoSrc(Promise promise) {
        // Always rejects; this method has no success path.
        promise.reject("no implemented");
    }

    /**
     * 获取视频缩略图
     */
    public Bitmap getVideoThumbnail(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(videoPath);
            // Time 0 with OPTION_NEXT_SYNC asks for the first sync frame at or after the start, so
            // the image is a keyframe near the beginning of the video.
            bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i("videoPath", "e1:" + e.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.i("videoPath", "e2:" + e.toString());
        } finally {
            try {
                // Release runs on every path and its failures are only logged. The method returns
                // null whenever setDataSource or frame extraction threw or no frame came back.
                mmr.release();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                Log.i("videoPath", "e3:" + e.toString());
            }
        }
        return bitmap;
    }

    @ReactMethod
    public void getVideoList(Promise promise) {
        // TODO: 异步处理

        List<EntityVideo> mArrayList = new ArrayList<EntityVideo>();
        String[] thumbColumns = new String[]{
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID};
        // Only the ID, file path and duration are read from the media table; the ID is then used
        // to find the matching row in the thumbnails table.
        String[] mediaColumns = new String[]{MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION
        };
        ContentResolver mContentResolver = myContext.getContentResolver();
        Cursor mCursor = mContentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null,
                null, null);
        // Only a null cursor is rejected; an empty table falls through and resolves with an empty
        // JSON array, "[]".
        if (mCursor == null) {
            promise.reject("no video");
            return;
        }

        if (mCursor.moveToFirst()) {
            do {
                EntityVideo mEntityVideo = new EntityVideo();
                int id = mCursor.getInt(mCursor
                        .getColumnIndex(MediaStore.Video.Media._ID));
                // Runs one thumbnail query per video, filtered by VIDEO_ID. The finally block
                // below closes it even when a continue skips the entry, and the do-while then
                // advances to the next row.
                Cursor thumbCursor = mContentResolver.query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id,
                        null, null);
                try {
                    String videoPath = mCursor
                            .getString(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    //视频路径含特殊字符时跳过
                    if (CommonUtils.isSpecialChar(videoPath)) continue;
                    mEntityVideo.setPath(videoPath);

                    // An entry is kept only if it ends up with a thumbnail file of positive size.
                    // Each continue in this block drops the current video without adding it.
                    if (thumbCursor.moveToFirst()) {
                        String thumbPath = thumbCursor.getString(thumbCursor
                                .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        long thumbSize = CommonUtils.getFileSize(thumbPath);
                        if (thumbSize <= 0) continue;
                        mEntityVideo.setThumbPath(thumbPath);
                    } else {
                        //系统没有缩略图的时候自己去获取
                        String thumbName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                        // A generated thumbnail is written into the directory returned by
                        // FileUtils.createDir, named by the current time in milliseconds plus
                        // ".jpg".
                        String thumbDir = FileUtils.createDir("ralvero") + "/";
                        //生成bitmap
                        Bitmap thumbBitmap = getVideoThumbnail(videoPath);
                        if (thumbBitmap == null) continue;

                        File bitmapFile = null;
                        try {
                            //转换成文件
                            bitmapFile = CommonUtils.convertBitmapToFile(thumbBitmap, thumbDir, thumbName);
                            if (bitmapFile == null) continue;
                            String thumbPath = bitmapFile.getAbsolutePath();
                            long thumbSize = CommonUtils.getFileSize(thumbPath);
                            if (thumbSize <= 0) continue;
                            mEntityVideo.setThumbPath(thumbPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }

                    }

                    // Duration is read only for entries that passed the path and thumbnail checks,
                    // and the entity is added to the list just after.
                    int duration = mCursor
                            .getInt(mCursor
                                    .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    mEntityVideo.setDuration(duration);

                    mArrayList.add(mEntityVideo);
                } finally {
                    thumbCursor.close();
                }

            } while (mCursor.moveToNext());
        }
        // The media cursor is closed before resolving. The whole scan, including any thumbnail
        // generation, runs synchronously on the thread that invoked the bridge method.
        mCursor.close();
        promise.resolve(arrayList2JsonArray(mArrayList));

    }

}
