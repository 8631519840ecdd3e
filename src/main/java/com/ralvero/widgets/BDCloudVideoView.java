package com.ralvero.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.baidu.cloud.media.player.IMediaPlayer;

/**
 * The live room's video view. It keeps the playback settings and, when a path is set, opens a
 * player with them; start and stopPlayback drive that player.
 */
public class BDCloudVideoView extends FrameLayout {
    private BDCloudMediaPlayer mPlayer;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private int mVideoScalingMode;
    private int mMaxProbeTime;
    private int mMaxCacheSizeInBytes;
    private int mBufferTimeInMs;
    private int mMaxProbeSize;
    private boolean mFrameChasing;

    public BDCloudVideoView(Context context) {
        this(context, null);
    }

    public BDCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setVideoScalingMode(int mode) {
        mVideoScalingMode = mode;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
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

    /** Opens a new player on the path with the settings made so far, dropping any previous one. */
    public void setVideoPath(String path) {
        release();
        mPlayer = new BDCloudMediaPlayer();
        mPlayer.setOnErrorListener(mOnErrorListener);
        mPlayer.setVideoScalingMode(mVideoScalingMode);
        mPlayer.setMaxProbeTime(mMaxProbeTime);
        mPlayer.setMaxCacheSizeInBytes(mMaxCacheSizeInBytes);
        mPlayer.setBufferTimeInMs(mBufferTimeInMs);
        mPlayer.setMaxProbeSize(mMaxProbeSize);
        mPlayer.toggleFrameChasing(mFrameChasing);
        mPlayer.setDataSource(path);
    }

    public void start() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        release();
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
