/*
 * Wraps a native RTMP socket behind checked Java methods. The constructor runs native init and
 * creates a one-thread executor. setUp marks the socket initialized, but the connected flag
 * changes only when native code reports events through postEventFromNative. Sending and querying
 * need both flags, so callers must wait for the Published event first. Every event is forwarded to
 * the current listener on the executor. release stops the executor and frees the native side at
 * most once per setUp.
 */
package com.baidu.cloud.rtmpsocket.jni;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtmpSocketJNI {

    private final static String TAG = "RtmpSocketJNI";

    private long mNativeContext = 0;
    private long mListenerContext = 0;

    /**
     * Volatile so that flag changes made in postEventFromNative are seen by threads calling the
     * send and query methods.
     */
    private volatile boolean mIsConnected = false;
    private volatile boolean mIsInited = false;

    RtmpSocketEventListener mEventListener = null;

    private ExecutorService executorService;

    public RtmpSocketJNI() {
        _native_init();
        // One thread, so the peer's signals are handled in the order they were sent.
        executorService = Executors.newSingleThreadExecutor();
    }
    private native void _native_init();

    private native void _setLogLevel(int logLevel);

    /**
     * Silently ignored before setUp, because the native side has not been configured yet.
     */
    public void setLogLevel(int logLevel) {
        if (!mIsInited)
            return;
        _setLogLevel(logLevel);
    }

    private native void _setup(String url, boolean isHardware, boolean isSoftware);

    /**
     * The flag is set only after _setup returns, so if _setup throws, the object stays
     * uninitialized.
     */
    public void setUp(String url,boolean isHardware, boolean isSoftware) {
        _setup(url,isHardware,isSoftware);
        mIsInited = true;
    }

    private native void _release();

    public void release() {
        // Runs even when not initialized, dropping queued events; any event posted afterwards is
        // rejected by the shut-down executor.
        executorService.shutdownNow();
        if (!mIsInited)
            return;
        // Cleared before _release, so concurrent senders fail the inited check, and a second
        // release skips _release.
        mIsInited = false;
        _release();
    }

    private native void _sendRtmpPacket(byte[] buf, int len, long ts, int type);

    public void sendRtmpPacket(byte[] buf, int len, long ts, int type) {
        if (!mIsInited || !mIsConnected) {
            throw new IllegalStateException("RtmpSocket not inited!");
        }

        // len must equal the array length exactly: a 1024-byte array needs len 1024, and a shorter
        // len is rejected.
        if (buf == null || buf.length != len) {
            throw new IllegalArgumentException("Buffer is null or length not eight!");
        }

        _sendRtmpPacket(buf, len, ts, type);
    }

    private native void _sendRtmpCommand(String command, String[] params, int paramLen);

    public void sendRtmpCommand(String command, String[] params, int paramLen) {
        if (!mIsInited || !mIsConnected) {
            throw new IllegalStateException("RtmpSocket not inited!");
        }
        if (TextUtils.isEmpty(command)) {
            throw new IllegalArgumentException("Command name is empty!");
        }
        // A null params array is accepted with any paramLen.
        if (params != null && params.length != paramLen) {
            throw new IllegalArgumentException("Command params count not match!");
        }
        _sendRtmpCommand(command, params, paramLen);
    }

    private native void _sendMetadata(int width, int height, double fps, double videoBitrate,
                                      double audioBitrate, int sampleRate);
    public void sendMetadata(int width, int height, double fps, double videoBitrate,
                                      double audioBitrate, int sampleRate) {
        if (!mIsInited || !mIsConnected) {
            throw new IllegalStateException("RtmpSocket not inited!");
        }

        // Every value must be strictly positive; for example, an audioBitrate of 0 is rejected.
        if (width <= 0 || height <= 0 || fps <= 0 || videoBitrate <= 0 ||
                audioBitrate <= 0 || sampleRate <= 0) {
            throw new IllegalArgumentException("Params not eight!");
        }

        _sendMetadata(width, height, fps, videoBitrate, audioBitrate, sampleRate);
    }

    private native double _getCurrentBandwidthKBps();

    public double getCurrentBandwidthKBps() {
        // Returns 0.0 instead of throwing when not connected, so polling before publish or after
        // disconnect is harmless.
        if (!mIsInited || !mIsConnected) {
            return 0.0;
        }

        return _getCurrentBandwidthKBps();
    }

    private native double _getSendFPS();

    public double getSendFPS() {
        if (!mIsInited || !mIsConnected) {
            return 0.0;
        }

        return _getSendFPS();
    }

    public void setEventListener(RtmpSocketEventListener listener) {
        mEventListener = listener;
    }

    // Called from native code
    private void postEventFromNative(final int eventType, final int status, final String[] info) {
        // Only Published sets connected; the Connected event leaves the flag false, so sending
        // waits until the stream is published.
        switch (eventType) {
            case RtmpSocketEventListener.RTMPSocketEventOnPublished:
                mIsConnected = true;
                break;
            case RtmpSocketEventListener.RTMPSocketEventOnDisconnected:
                mIsConnected = false;
                break;
            default:
                break;
        }

        // Read once, so setting the listener to null concurrently cannot fail inside run.
        final RtmpSocketEventListener listener = mEventListener;
        if (listener != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onRtmpSocketEvent(eventType, status, info);
                }
            });
        }

        // Logged for every event, even when no listener is set.
        Log.d(TAG, String.format("Received event [type: %d] from the jni code", eventType));
    }


    public boolean isConnected() {
        // Both flags are checked, so this returns false after release even if no Disconnected
        // event arrived.
        return (mIsInited && mIsConnected);
    }
}
