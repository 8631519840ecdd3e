package com.ralvero.videos;

import android.graphics.Bitmap;

/**
 * A video on the device as the JS side lists it: its file, thumbnail file and duration in ms.
 */
public class EntityVideo {

    private String path;
    /**
     * This is the thumbnail's file path, separate from the bitmap field below.
     */
    private String thumbPath;
    /**
     * Milliseconds. An int holds up to about 24.8 days.
     */
    private int duration;
    private Bitmap bitmap;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
