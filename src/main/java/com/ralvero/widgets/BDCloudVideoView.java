/*
 * Wraps one lazily made BDCloudMediaPlayer in a black FrameLayout. Every setter, setVideoPath and
 * start reach the player through player(), which makes it on first use. stopPlayback releases it
 * and clears the field, so any later call makes a fresh player.
 */
package com.ralvero.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.baidu.cloud.media.player.IMediaPlayer;

/**
 * The live room's video view. The first setting opens a player; every setting and start go straight
 * to it, and stopPlayback stops and releases it.
 */
public class BDCloudVideoView extends FrameLayout {
    private BDCloudMediaPlayer mPlayer;

    public BDCloudVideoView(Context context) {
        this(context, null);
    }

    public BDCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Every method except stopPlayback goes through here, so a player always exists before it is
     * configured or started.
     */
    private BDCloudMediaPlayer player() {
        if (mPlayer == null) {
            mPlayer = new BDCloudMediaPlayer();
        }
        return mPlayer;
    }

    public void setVideoScalingMode(int mode) {
        player().setVideoScalingMode(mode);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        player().setOnErrorListener(listener);
    }

    public void setMaxProbeTime(int ms) {
        player().setMaxProbeTime(ms);
    }

    public void setMaxCacheSizeInBytes(int bytes) {
        player().setMaxCacheSizeInBytes(bytes);
    }

    public void setBufferTimeInMs(int ms) {
        player().setBufferTimeInMs(ms);
    }

    public void setMaxProbeSize(int bytes) {
        player().setMaxProbeSize(bytes);
    }

    public void toggleFrameChasing(boolean enable) {
        player().toggleFrameChasing(enable);
    }

    public void setVideoPath(String path) {
        player().setDataSource(path);
    }

    /**
     * Starting is skipped while the player is already playing; player() has just made the player
     * if it was missing, so mPlayer is not null on the next line.
     */
    public void start() {
        if (!player().isPlaying()) {
            mPlayer.start();
        }
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
            // After release the field is cleared, so a second stopPlayback does nothing.
            mPlayer.release();
            mPlayer = null;
        }
    }
}
