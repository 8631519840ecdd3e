// Stand-in for the Baidu cloud video player SDK's player (the SDK is a native renderer that is not
// served): it takes the playback options and the URL, starts, stops and releases, and keeps that
// state for a run to read. It decodes nothing; a URL it cannot open (not rtmp:// or http(s)://) is
// reported through the OnErrorListener on the main thread, as the SDK reports failures.
package com.baidu.cloud.media.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BDCloudMediaPlayer implements IMediaPlayer {

    public enum State { IDLE, INITIALIZED, STARTED, STOPPED, ERROR, RELEASED }

    /** what passed to onError for a URL the player cannot open. */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private static final List<BDCloudMediaPlayer> sCreated = new ArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile State mState = State.IDLE;
    private String mDataSource;
    private OnErrorListener mOnErrorListener;
    private int mVideoScalingMode;
    private int mMaxProbeTime;
    private int mMaxCacheSizeInBytes;
    private int mBufferTimeInMs;
    private int mMaxProbeSize;
    private boolean mFrameChasing;

    public BDCloudMediaPlayer() {
        synchronized (sCreated) {
            sCreated.add(this);
        }
    }

    /** Every player made in this process, oldest first. */
    public static List<BDCloudMediaPlayer> created() {
        synchronized (sCreated) {
            return new ArrayList<>(sCreated);
        }
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setVideoScalingMode(int mode) {
        mVideoScalingMode = mode;
    }

    public void setMaxProbeTime(int ms) {
        mMaxProbeTime = ms;
    }

    public void setMaxCacheSizeInBytes(int bytes) {
        mMaxCacheSizeInBytes = bytes;
    }

    public void setBufferTimeInMs(int ms) {
        mBufferTimeInMs = ms;
    }

    public void setMaxProbeSize(int bytes) {
        mMaxProbeSize = bytes;
    }

    public void toggleFrameChasing(boolean enable) {
        mFrameChasing = enable;
    }

    public void setDataSource(String path) {
        checkNotReleased();
        mDataSource = path;
        mState = State.INITIALIZED;
    }

    public void start() {
        checkNotReleased();
        if (mState == State.STARTED) return;
        if (!canOpen(mDataSource)) {
            mState = State.ERROR;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnErrorListener listener = mOnErrorListener;
                    if (listener != null && mState == State.ERROR) {
                        listener.onError(BDCloudMediaPlayer.this, MEDIA_ERROR_UNSUPPORTED, 0);
                    }
                }
            });
            return;
        }
        mState = State.STARTED;
    }

    public void stop() {
        if (mState == State.STARTED) {
            mState = State.STOPPED;
        }
    }

    public void release() {
        mState = State.RELEASED;
        mOnErrorListener = null;
    }

    public boolean isPlaying() {
        return mState == State.STARTED;
    }

    public State getState() {
        return mState;
    }

    public String getDataSource() {
        return mDataSource;
    }

    public int getVideoScalingMode() {
        return mVideoScalingMode;
    }

    public int getMaxProbeTime() {
        return mMaxProbeTime;
    }

    public int getMaxCacheSizeInBytes() {
        return mMaxCacheSizeInBytes;
    }

    public int getBufferTimeInMs() {
        return mBufferTimeInMs;
    }

    public int getMaxProbeSize() {
        return mMaxProbeSize;
    }

    public boolean isFrameChasing() {
        return mFrameChasing;
    }

    private static boolean canOpen(String path) {
        if (path == null) return false;
        String p = path.toLowerCase(java.util.Locale.ROOT);
        return p.startsWith("rtmp://") || p.startsWith("http://") || p.startsWith("https://");
    }

    private void checkNotReleased() {
        if (mState == State.RELEASED) throw new IllegalStateException("player released");
    }
}
