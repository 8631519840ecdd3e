/*
 * Native module named "MyUtils" that lists device videos from MediaStore as a JSON array string,
 * keeping only entries whose path passes a character check and that end up with a non-empty
 * thumbnail file, generating one from the video's first sync frame when MediaStore has none. The
 * constructor stores the context in its own static myContext, which getVideoList reads.
 * arrayList2JsonArray is the shared serializer, also used by MyModule.
 */
package com.ralvero.customModule;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.Log;

import com.ralvero.util.CommonUtils;
import com.ralvero.util.FileUtils;
import com.ralvero.videos.EntityVideo;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUtils extends ReactContextBaseJavaModule {
    private static final String TAG = "MyUtils";
    public static ReactContext myContext;
    public MyUtils(ReactApplicationContext context) {
        super(context);
        myContext = context;
    }

    /**
     * Joins each entry's toString() with commas and drops the trailing comma, so two entries a and
     * b give "a,b"; a null or empty list gives "".
     */
    public String ArrayList2String(List<EntityVideo> arrayList){
        String temp = "";
        if (null != arrayList && arrayList.size() > 0){
            for (EntityVideo video: arrayList) {
                temp += video + ",";
            }
            temp = temp.substring(0, temp.length() - 1);
        }
        return temp;
    }
    /**
     * Each entry becomes an object with thumbPath, duration, bitmap and path keys; org.json drops
     * a key whose value is null, and an entry whose put throws is still appended with the keys set
     * so far. An empty list yields "[]".
     */
    static String arrayList2JsonArray(List<EntityVideo> arrayList){
        JSONArray jsonArray = new JSONArray();
        int len = arrayList.size();
        for(int i = 0; i < len; i++){
            JSONObject item = new JSONObject();
            try {
                item.put("thumbPath",arrayList.get(i).getThumbPath());
                item.put("duration",arrayList.get(i).getDuration());
                item.put("bitmap",arrayList.get(i).getBitmap());
                item.put("path",arrayList.get(i).getPath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(item);
        }
        return jsonArray.toString();
    }

    @ReactMethod
    public void getVideoSrc(Promise promise) {
        promise.reject("no implemented");
    }

    /**
     * Returns the first sync frame at or after time 0, or null when the path cannot be opened or
     * decoded; the retriever is released in every case.
     */
    public Bitmap getVideoThumbnail(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i("videoPath", "e1:" + e.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.i("videoPath", "e2:" + e.toString());
        } finally {
            try {
                mmr.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
                Log.i("videoPath", "e3:" + ex.toString());
            }
        }
        return bitmap;
    }
    @ReactMethod
    public void getVideoList(Promise promise){
        List<EntityVideo> list = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        String[] videoColumns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};

        // Unlike MyModule.getVideoList, a null cursor rejects with "no video".
        Cursor mc = myContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, null);
        if(mc == null) {
            promise.reject("no video");
            return;
        }
        if (mc.moveToFirst()) {
            do {
                EntityVideo video = new EntityVideo();
                int video_id = mc.getInt(mc.getColumnIndex(MediaStore.Video.Media._ID));
                Cursor thumCursor = myContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + video_id, null, null);
                // Every continue below jumps to the while condition, so this finally still closes
                // thumCursor and the loop moves on to the next row without adding the video.
                try {
                    String tempPath = mc.getString(mc.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    // Paths that CommonUtils.isSpecialChar flags are skipped before any thumbnail
                    // work.
                    if (CommonUtils.isSpecialChar(tempPath)){
                        continue;
                    }
                    video.setPath(tempPath);
                    if (thumCursor.moveToFirst()) {
                        String thumbPath = thumCursor.getString(thumCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        // An existing MediaStore thumbnail whose file size is zero or less drops
                        // the whole video, not just the thumbnail.
                        if (CommonUtils.getFileSize(thumbPath) <= 0) {
                            continue;
                        }
                        video.setThumbPath(thumbPath);
                    } else {
                        // With no MediaStore thumbnail, one is generated from the video and saved
                        // as a JPEG named after the current millisecond count.
                        Bitmap bitmap;
                        String fileNewName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                        String saveDir = FileUtils.createDir("ralvero") + "/"; // 保存缩略图图片的文件夹
                        bitmap = getVideoThumbnail(tempPath);
                        // Videos whose frame cannot be extracted are left out.
                        if (null == bitmap){
                            continue;
                        }
                        File result = null;
                        try {
                            result = CommonUtils.convertBitmapToFile(bitmap, saveDir, fileNewName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }
                        if (null == result) {
                            continue;
                        }
                        String thumbPath = result.getAbsolutePath();
                        // The written file must be non-empty before its path is used.
                        if (CommonUtils.getFileSize(thumbPath) <= 0) {
                            continue;
                        }
                        video.setThumbPath(thumbPath);
                    }
                    // Duration is read only once a thumbnail path is settled, so skipped rows
                    // never read it.
                    video.setDuration(mc.getInt(mc.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    list.add(video);
                } finally {
                    thumCursor.close();
                }
            } while (mc.moveToNext());
        }
        mc.close();
        promise.resolve(arrayList2JsonArray(list));
    }

    @Override
    public String getName() { return "MyUtils";
    }
}
