/*
 * Defines the callback contract that RtmpSocketJNI uses to report socket events, with event codes
 * 0 to 7 for what happened and negative codes for failure kinds.
 */
package com.baidu.cloud.rtmpsocket.jni;

public interface RtmpSocketEventListener {

    public static final int RTMPSocketEventOnError = 0;
    public static final int RTMPSocketEventOnLCS = 1;
    public static final int RTMPSocketEventOnCuePoint = 2;
    public static final int RTMPSocketEventOnInited = 3;
    public static final int RTMPSocketEventOnConnected = 4;
    public static final int RTMPSocketEventOnPublished = 5;
    public static final int RTMPSocketEventOnDisconnected = 6;
    public static final int RTMPSocketEventUnknown = 7;

    public static final int RTMPErrorCodeConnectToServerFailed      = -1;
    public static final int RTMPErrorCodePulishStreamFailed         = -2;
    public static final int RTMPErrorCodeDisconnectFromServerFailed = -3;
    public static final int RTMPErrorCodeUnknownStreamingError      = -6;
    public static final int RTMPErrorCodeWeakConnection             = -7;
    public static final int RTMPErrorCodeServerNetworkError         = -8;
    public static final int RTMPErrorCodeLocalNetworkError          = -9;

    /**
     * RtmpSocketJNI calls this on its single-thread executor, not on the thread that posted the
     * event, so calls arrive one at a time in posting order.
     */
    public void onRtmpSocketEvent(int eventCode, int status, String[] info);

}
