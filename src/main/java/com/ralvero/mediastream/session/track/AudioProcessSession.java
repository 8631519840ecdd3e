/*
 * Mixes externally supplied PCM audio (the filter's master track) with optional background music
 * decoded from a file (a filter sub-track), encodes the mix to AAC and writes the encoded samples
 * into a MediaMuxer track. Data flows from getOnAudioFrameUpdateListener and the background-music
 * decoder into AudioFilter, then to AudioMediaEncoder.push, then to MediaMuxer.writeSampleData.
 * The background music, its clip range, the finish listener and the format listener are all read
 * inside startEncoder, so they must be set before it is called. Encoded output is dropped until
 * both a muxer and a non-negative track index are set. When background music ends, a message is
 * posted to the handler thread, which restarts the decoder if looping is on and the session is
 * still running.
 */
package com.ralvero.mediastream.session.track;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.baidu.cloud.mediaprocess.device.MediaDecoderDevice;
import com.baidu.cloud.mediaprocess.encoder.AudioMediaEncoder;
import com.baidu.cloud.mediaprocess.filter.AudioFilter;
import com.baidu.cloud.mediaprocess.listener.MediaFormatChangedListener;
import com.baidu.cloud.mediaprocess.listener.OnDeviceFrameUpdateListener;
import com.baidu.cloud.mediaprocess.listener.OnEncodedFrameUpdateListener;
import com.baidu.cloud.mediaprocess.listener.OnFilteredFrameUpdateListener;
import com.baidu.cloud.mediaprocess.listener.OnFinishListener;
import com.ralvero.mediastream.session.HandlerThreadSession;

import java.nio.ByteBuffer;

public class AudioProcessSession extends HandlerThreadSession {
    private static final String TAG = "AudioProcessSession";

    /**
     * Message code posted by the background-music decode listener and handled in
     * handleMessageInHandlerThread.
     */
    private static final int EVENT_RESTART_BGM = 3;

    private AudioFilter mAudioFilter;
    private volatile AudioMediaEncoder mAudioEncoder; // 音频编码器

    private int mSampleRateHz;
    private int mChannelCount = 2;
    private int mBitrate;

    /**
     * -1 means no filter sub-track is allocated yet; stopBGMDevice resets it to -1.
     */
    private int mBGMFilterTrack = -1; // 背景音添加到哪一个轨道
    /**
     * Volatile because it is read on the encoder's output callback; while it is negative every
     * encoded frame is skipped.
     */
    private volatile int mMp4AudioTrack = -1; // mp4文件中音频轨的序号

    private boolean mEnableBGM = false;
    private String mBGMFilePath = null;
    private volatile boolean mIsBGMLooping = false;
    private MediaDecoderDevice mBGMusicDevice;

    /**
     * Both stay -1 unless configBackgroundMusicClip is called, and are passed to configClip
     * unchanged.
     */
    private long mClipStartPositionInUSec = -1;
    private long mClipDurationInUSec = -1;

    /**
     * Set by stopAudioDevice and checked by the decode-finish callback and the handler so
     * background music is not restarted after shutdown.
     */
    private boolean mIsStopped = false;

    private MediaMuxer mMediaMuxer;

    private OnFinishListener mEncodeOverListener;
    /**
     * Forwards the encoder's result but replaces its code with 13; startEncoder installs it only
     * if mEncodeOverListener is already non-null at that moment.
     */
    private OnFinishListener mEncoderStatusListener = new OnFinishListener() {
        @Override
        public void onFinish(boolean isSuccess, int code, String message) {
            // 以13作为状态码转发给外部监听器
            if (mEncodeOverListener != null) {
                mEncodeOverListener.onFinish(isSuccess, 13, message);
            }
        }
    };
    private volatile MediaFormatChangedListener mMediaFormatChangedListener = null;

    /**
     * The channel count given here replaces the default of 2.
     */
    public AudioProcessSession(int sampleRateHz, int channelCount, int bitrate) {
        mSampleRateHz = sampleRateHz;
        mChannelCount = channelCount;
        mBitrate = bitrate;
        mAudioFilter = new AudioFilter();
    }

    public void setOnEncodedOverListener(OnFinishListener listener) {
        mEncodeOverListener = listener;
    }

    /**
     * 配置背景音
     */
    public void configBackgroundMusic(boolean enable, String musicFilePath, boolean isLooping) {
        // enable and the path take effect at the next startEncoder; the looping flag is read each
        // time the music finishes, so it can be changed during a run.
        mEnableBGM = enable;
        mBGMFilePath = musicFilePath;
        mIsBGMLooping = isLooping;
    }

    /**
     * 启动背景音设备
     */
    private void startBGMDevice() {
        // Any previous decoder is stopped and released first, so a loop restart replaces the old
        // decoder instead of running two at once.
        if (mBGMusicDevice != null) {
            mBGMusicDevice.stopDecoder();
            mBGMusicDevice.release();
            mBGMusicDevice = null;
        }
        try {
            mBGMusicDevice = new MediaDecoderDevice(mBGMFilePath);
            mBGMusicDevice.setup();

            mBGMusicDevice.configClip(mClipStartPositionInUSec, mClipDurationInUSec);
            mBGMusicDevice.setOnDecodeStateChangeListener(mBGMDecodeStateListener);
            mBGMusicDevice.setIsSyncWithSystemTime(false);
            mBGMusicDevice.setExtractAudioEnabled(true);
            mBGMusicDevice.setExtractVideoEnabled(false);
            mBGMusicDevice.setOnAudioDeviceFrameUpdateListener(mOnBGMusicDeviceUpdateListener);

            // A sub-track is only added when none exists, so a loop restart keeps feeding the same
            // sub-track.
            if (mBGMFilterTrack < 0) {
                mBGMFilterTrack = mAudioFilter.addSubTrack();
            }
            mBGMusicDevice.startDecoder();
        } catch (Exception e) {
            // Errors are only logged; the session goes on with the master track alone, and if this
            // happens before addSubTrack, background frames are ignored.
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 配置背景音剪辑参数
     */
    public void configBackgroundMusicClip(long startTimeInUSec, long durationInUSec) {
        // Read by startBGMDevice, so a change also applies when a looping track restarts.
        mClipStartPositionInUSec = startTimeInUSec;
        mClipDurationInUSec = durationInUSec;
    }

    /**
     * 设置主音轨的增益
     */
    public void setMasterTrackGain(float gain) {
        if (mAudioFilter != null) {
            mAudioFilter.setMasterTrackGain(gain);
        }
    }

    /**
     * 设置背景音的增益
     */
    public void setBGMTrackGain(float gain) {
        if (mAudioFilter != null) {
            mAudioFilter.setSubTrackGain(gain);
        }
    }

    /**
     * 终止背景音设备
     */
    private void stopBGMDevice() {
        if (mBGMusicDevice != null) {
            mBGMusicDevice.stopDecoder();
            mBGMusicDevice.release();
            mBGMusicDevice = null;
            // Reset so the next start allocates a fresh sub-track in the newly set-up filter.
            mBGMFilterTrack = -1;
        }
    }

    /**
     * 启动音频设备
     */
    private void startAudioDevice() {
        mIsStopped = false;
        mAudioFilter.setNeedRendering(false);
        mAudioFilter.setup(false);

        if (mEnableBGM) {
            startBGMDevice();
        }
    }

    /**
     * 终止音频设备
     */
    private void stopAudioDevice() {
        // Makes a second call a no-op, so the filter is not released twice.
        if (mIsStopped) {
            return;
        }

        mIsStopped = true;
        mAudioFilter.release();
        stopBGMDevice();
    }

    /**
     * 启动音频编码
     */
    public boolean startEncoder() {
        // The handler is created before the devices start, so a finish message from the decoder
        // always has a thread to run on.
        super.setupHandler();
        startAudioDevice();

        try {
            mAudioEncoder = new AudioMediaEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
            if (mEncodeOverListener != null) {
                mAudioEncoder.setOnProcessOverListener(mEncoderStatusListener);
            }
            // The bitrate is divided by 1000 before it is passed on, so 128000 becomes 128.
            mAudioEncoder.setupEncoder(mSampleRateHz, mChannelCount, mBitrate / 1000);
            // 设置编码format更新的监听器
            mAudioEncoder.setMediaFormatChangedListener(mMediaFormatChangedListener);
            mAudioEncoder.start();
            mAudioEncoder.setOnEncodedFrameUpdateListener(mOnEncodedFrameUpdateListener);
            // The filter's output is hooked up last, after the encoder has started, so filtered
            // frames only reach an encoder that is running.
            mAudioFilter.setOnFilteredFrameUpdateListener(mOnFilteredFrameUpdateListener);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 停止音频编码
     */
    public void stopEncoder() {
        // The filter output is detached first, so no frames are pushed into the encoder while it
        // is being stopped and released.
        mAudioFilter.setOnFilteredFrameUpdateListener(null);

        if (mAudioEncoder != null) {
            Log.i(TAG, "stop audio encoder");
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }

        // 终止播放相关设备
        stopAudioDevice();

        // The handler is torn down last, after the background decoder that posts to it has been
        // released.
        super.destroyHandler();
    }

    public void setMediaMuxer(MediaMuxer muxer) {
        mMediaMuxer = muxer;
    }


    /**
     * 给音频编码器设置编码format被修改的监听函数
     */
    public void setMediaFormatChangedListener(MediaFormatChangedListener formatChangedListener) {
        mMediaFormatChangedListener = formatChangedListener;
    }

    /**
     * 设置本session对应到mediamuxer的音频轨道序号
     */
    public void setMp4AudioTrack(int trackId) {
        mMp4AudioTrack = trackId;
    }

    private OnFilteredFrameUpdateListener mOnFilteredFrameUpdateListener = new OnFilteredFrameUpdateListener() {
        @Override
        public void onFilteredFrameUpdate(byte[] outData, MediaCodec.BufferInfo info) {
            // The volatile field is copied once, so the null check and the use see the same
            // encoder even if stopEncoder clears the field meanwhile.
            AudioMediaEncoder audioEncoder = mAudioEncoder;
            if (audioEncoder != null) {
                // An end-of-stream buffer carries no samples, so it becomes signalEndOfInputStream
                // with its timestamp instead of a push.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "onDeviceFrameUpdateSoon end of stream");
                    audioEncoder.signalEndOfInputStream(info.presentationTimeUs);
                } else {
                    audioEncoder.push(outData, info.size, info.presentationTimeUs);
                }
            }
        }
    };

    /**
     * Starts at 0 and is never reset, so it carries over if the encoder is started again.
     */
    private volatile long lastPts = 0;
    private OnEncodedFrameUpdateListener mOnEncodedFrameUpdateListener = new OnEncodedFrameUpdateListener() {
        @RequiresApi(api = 18)
        @Override
        public void onEncodedFrameUpdate(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            if (mMediaMuxer != null) {
                if (mMp4AudioTrack >= 0) {
                    try {
                        // A buffer with timestamp 0 and fewer than 10 bytes is taken as the
                        // encoder's start-up data and is not written to the file.
                        if (info.presentationTimeUs == 0 && info.size < 10) {
                            // 跳过编码器开始输出的中间数据
                            return;
                        }

                        // 保证写入的时间戳单调递增
                        if (info.presentationTimeUs < lastPts) {
                            // Example: with lastPts 5000 and an incoming 4990, the sample is
                            // written at 5001.
                            info.presentationTimeUs = lastPts + 1;
                        }

                        lastPts = info.presentationTimeUs;

                        // duplicate shares the content but has its own position and limit, so the
                        // muxer reading it does not move the encoder's buffer.
                        ByteBuffer newBuffer = buffer.duplicate();

                        mMediaMuxer.writeSampleData(mMp4AudioTrack, newBuffer, info);
                    } catch (Exception e) {
                        Log.e(TAG, "mediamuxer write audio sample failed.");
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private OnDeviceFrameUpdateListener mOnBGMusicDeviceUpdateListener = new OnDeviceFrameUpdateListener() {
        @Override
        public int onDeviceFrameUpdateSoon(ByteBuffer data, MediaCodec.BufferInfo info) {
            // Frames are ignored until a sub-track exists; null or empty data is treated as end of
            // stream and only logged, because looping is driven by the decoder's onFinish.
            if (mBGMFilterTrack >= 0) {
                if (data != null && info.size > 0) {
                    mAudioFilter.pushDataForSubTrack(data, info, mBGMFilterTrack);
                } else {
                    // 背景音END　OF　STREAM
                    Log.d(TAG, "bgm END OF STREAM");
                }
            }
            // Returns 0 in every case.
            return 0;
        }
    };

    // 外部传入的音频采样，交给主音轨进行处理
    private OnDeviceFrameUpdateListener mDeviceFrameUpdateListener = new OnDeviceFrameUpdateListener() {
        @Override
        public int onDeviceFrameUpdateSoon(ByteBuffer pcmData, MediaCodec.BufferInfo info) {
            if (mAudioFilter != null) {
                // Incoming PCM goes to the master track; the filter mixes it with the background
                // sub-track and emits the result through mOnFilteredFrameUpdateListener.
                mAudioFilter.pushDataForMasterTrack(pcmData, info);
            }

            return 0;
        }
    };

    @Override
    protected void handleMessageInHandlerThread(Message message) {
        switch (message.what) {
            case EVENT_RESTART_BGM:
                // arg1 is 1 only for a successful decode, so a failed background track is never
                // restarted.
                boolean success = message.arg1 == 1;
                if (success) {
                    // AUDIO 设备可能在循环期间已经终止, 这里不能再次启动播放
                    if (!mIsStopped && mIsBGMLooping) {
                        startBGMDevice();
                    }
                }
                break;
        }
    }

    private MediaDecoderDevice.OnDecodeStateChangeListener mBGMDecodeStateListener = new MediaDecoderDevice.OnDecodeStateChangeListener() {
        @Override
        public void onDurationUpdated(int duration) {

        }

        @Override
        public void onProgress(int ms) {

        }

        @Override
        public void onFinish(boolean success) {
            Log.d(TAG, "BGM is over; isSuccess=" + success);
            // The restart is posted to the handler thread rather than run here, so startBGMDevice
            // runs on that thread instead of inside the decoder's callback.
            if (!mIsStopped) { // 设备如果已经停止, 就不再处理
                Message message = new Message();
                message.what = EVENT_RESTART_BGM;
                message.arg1 = success ? 1 : 0;
                sendMessageToHandlerThread(message);
            }
        }
    };

    /**
     * The producer of the main audio pushes PCM frames through this listener, and from there they
     * go to the filter's master track.
     */
    public OnDeviceFrameUpdateListener getOnAudioFrameUpdateListener() {
        return mDeviceFrameUpdateListener;
    }

}
