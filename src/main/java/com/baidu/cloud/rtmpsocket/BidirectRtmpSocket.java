package com.baidu.cloud.rtmpsocket;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.cloud.rtmpsocket.jni.RtmpSocketEventListener;
import com.baidu.cloud.rtmpsocket.jni.RtmpSocketJNI;

public class BidirectRtmpSocket implements RtmpSocketEventListener {

    private static final String TAG = "BidirectRtmpSocket";
    private static final boolean IS_DEBUG = false;

    /**
     * Package-private so HeartbeatRunnable can read it directly and check the connection before
     * each ping.
     */
    RtmpSocketJNI mSocket = null;

    private String mStreamURL = "";
    // 发送心跳的间隔时间
    private static final int HEART_BEATEN_INTERVAL_MS = 10000;
    /**
     * A fresh thread is created on each connect and set back to null by disconnect.
     */
    private Thread mHeartBeatenThread = null;
    /**
     * Created once in the constructor and reused by every thread that connect starts.
     */
    private Runnable mPingRunnable = null;

    private BidirectRtmpEventListener mEventListener = null;

    /**
     * Volatile because connect and disconnect write it on the caller's thread while the heartbeat
     * loop reads it. The loop tests it only after each sleep, so the interrupt in disconnect is
     * what stops a sleeping heartbeat promptly.
     */
    volatile boolean isKeepPing = false;

    static {
        // Both libraries load once, in this order, when the class initializes, which is before the
        // constructor creates the native socket.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("rtmp_jni");
    }

    /**
     * Registers this object as the native event listener, so callbacks reach onRtmpSocketEvent. No
     * connection is opened until connect.
     */
    public BidirectRtmpSocket() {
        mPingRunnable = new HeartbeatRunnable(this);
        mSocket = new RtmpSocketJNI();
        // setLogLevel can replace this level later.
        mSocket.setLogLevel(5);
        mSocket.setEventListener(this);
    }

    /**
     * Common exit for all signal senders. Each caller passes the array's own length as param_len.
     */
    private void sendRtmpCommand(String cmdName, String[] params, int param_len) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        mSocket.sendRtmpCommand(cmdName, params, param_len);
    }

    /**
     * Synchronized with disconnect so the flag and the heartbeat-thread handoff cannot interleave
     * between two callers.
     */
    public synchronized void connect(String rtmpUrl) {
        if (TextUtils.isEmpty(rtmpUrl)) {
            throw new IllegalArgumentException("url is empty.");
        }
        if (mSocket.isConnected()) {
            //已经是连接状态，抛错误
            throw new IllegalStateException("Socket is already connected.");
        }
        // Recorded after the connected check, so a rejected call keeps the URL that later signals
        // use as their own stream id.
        mStreamURL = rtmpUrl;
        mSocket.setUp(rtmpUrl, true, true);
        // Set before the thread starts. The runnable's do-while runs one pass regardless and then
        // loops only while this flag is true, so setting it afterwards could leave a thread that
        // pings once and exits.
        isKeepPing = true;
        mHeartBeatenThread = new Thread(mPingRunnable);
        mHeartBeatenThread.start();
    }

    /**
     * Throws if connect never stored a URL. mStreamURL is not cleared here, so a second disconnect
     * passes that check and relies on the null test on the thread.
     */
    public synchronized void disconnect() {
        if (mSocket == null) {
            throw new IllegalStateException("Socket is null.");
        }
        if (TextUtils.isEmpty(mStreamURL)) {
            throw new IllegalStateException("mStreamURL is empty.");
        }
        // Cleared first so a heartbeat that is awake ends at its next loop test instead of
        // sleeping again.
        isKeepPing = false;
        try {
            // Null after an earlier disconnect.
            if (mHeartBeatenThread != null) {
                // The interrupt breaks the runnable's sleep, and the runnable returns. join then
                // waits at most 2 s, and an interrupt of the calling thread during that wait is
                // swallowed.
                mHeartBeatenThread.interrupt();
                mHeartBeatenThread.join(2000);
            }
        } catch (InterruptedException e) {}
        mHeartBeatenThread = null;
        // Runs only after the heartbeat has stopped or the 2 s join has run out.
        mSocket.release();
    }

    /**
     * Delegates with no connection check, unlike the send methods.
     */
    public double getCurrentBandwidthKBps() {
        return mSocket.getCurrentBandwidthKBps();
    }

    public double getSendFPS() {
        return mSocket.getSendFPS();
    }

    /**
     * Null-safe, and used by every send method as its precondition.
     */
    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * eventCode selects the event. 5 means connected, 6 is reported as error -8, 0 passes status as
     * the error code, 1 is an incoming command, and every other value is ignored.
     */
    @Override
    public void onRtmpSocketEvent(int eventCode, int status, String[] params) {
        switch (eventCode) {
            // connection established
            case RTMPSocketEventOnPublished:
                // Every dispatch checks for a listener, so events that arrive before
                // setEventListener are dropped.
                if (mEventListener != null) {
                    mEventListener.onSessionConnected();
                }
                break;

            // A native disconnect does not get its own callback. It is reported through
            // onSessionError with the server network error code.
            case RTMPSocketEventOnDisconnected:
                if (mEventListener != null) {
                    mEventListener.onSessionError(BidirectRtmpEventListener.ErrorCodeServerNetworkError);
                }
                break;

            // error event
            case RTMPSocketEventOnError:
                // status is forwarded unchanged as the listener's error code.
                Log.w(TAG, "onRtmpSocketEvent: RTMPSocketEventOnError " + status);
                if (mEventListener != null) {
                    mEventListener.onSessionError(status);
                }
                break;

            // incoming command message, params are key/value pairs
            case RTMPSocketEventOnLCS:
                // params must be a non-empty, even-length list of key/value pairs. For example, 6
                // entries make 3 pairs, while 5 entries or none are logged and dropped.
                if (params != null && params.length != 0 && params.length % 2 == 0) {
                    BidirectRtmpMessage msg = new BidirectRtmpMessage(params);
                    String cmdName = msg.getCommandName();
                    String streamUrl = "rtmp://" + msg.getFromStreamId();
                    String fromUserId = msg.getFromUserId();
                    Log.d("BDRtmpSessionBasic", "Received cmd with name " + cmdName);
                    // CALL and INVITE share onCallSignal, and CALL_RES and INVITE_RES share
                    // onResponseSignal. A command name that matches no type is ignored without a
                    // log.
                    if (cmdName.equals(BidirectRtmpMessage.MessageType.CALL.getType())
                            || cmdName.equals(BidirectRtmpMessage.MessageType.INVITE.getType())) {
                        if (mEventListener != null) {
                            mEventListener.onCallSignal(fromUserId, streamUrl);
                        }
                    } else if (cmdName.equals(BidirectRtmpMessage.MessageType.CANCEL.getType())) {
                        if (mEventListener != null) {
                            mEventListener.onCancelSignal(fromUserId, streamUrl);
                        }
                    } else if (cmdName.equals(BidirectRtmpMessage.MessageType.CALL_RES.getType())
                            || cmdName.equals(BidirectRtmpMessage.MessageType.INVITE_RES.getType())) {
                        if (mEventListener != null) {
                            // The response code enum is turned into its int code before it reaches
                            // the listener.
                            mEventListener.onResponseSignal(fromUserId, streamUrl, msg.getResponseCode().getCode());
                        }
                    } else if (cmdName.equals(BidirectRtmpMessage.MessageType.ACK.getType())) {
                        if (mEventListener != null) {
                            mEventListener.onAckSignal(fromUserId, streamUrl);
                        }
                    } else if (cmdName.equals(BidirectRtmpMessage.MessageType.KICK.getType())) {
                        if (mEventListener != null) {
                            mEventListener.onKickSignal(fromUserId, streamUrl);
                        }
                    } else if (cmdName.equals(BidirectRtmpMessage.MessageType.BYE.getType())) {
                        if (mEventListener != null) {
                            mEventListener.onByeSignal(fromUserId, streamUrl);
                        }
                    } else if (cmdName.equals(BidirectRtmpMessage.MessageType.PING.getType())) {
                        if (mEventListener != null) {
                            mEventListener.onPingSignal(streamUrl, streamUrl, msg.getMessageExtJson());
                        }
                    } else if (cmdName.equals(BidirectRtmpMessage.MessageType.INFO.getType())) {
                        if (mEventListener != null) {
                            // The extra JSON of the message is passed through as the info content.
                            mEventListener.onInfoSignal(fromUserId, streamUrl, msg.getMessageExtJson());
                        }
                    }
                } else {
                    Log.e(TAG, "Message body is not right!");
                }
                break;

            // Cue point events are accepted but not handled.
            case RTMPSocketEventOnCuePoint:
                break;

            default:
                break;
        }
    }

    public void sendAckSignal(String target_sess, String targetUserId, String ownCedentials) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.ACK);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    public void sendByeSignal(String target_sess, String targetUserId, String ownCedentials) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.BYE);
        // BYE also sets the session id, taken from the target's stream id.
        message.setSessionId(target_sess.substring("rtmp://".length()));
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    public void sendCallSignal(String target_sess, String targetUserId, String ownCedentials) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.CALL);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    public void sendCancelSignal(String target_sess, String targetUserId, String ownCedentials) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.CANCEL);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    /**
     * content travels in the message's extra JSON field.
     */
    public void sendInfoSignal(String target_sess, String targetUserId, String ownCredentials, String content) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.INFO);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCredentials)
                .setMessageExtJson(content);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    public void sendInviteSignal(String target_sess, String targetUserId, String ownCedentials) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.INVITE);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    public void sendKickSignal(String target_sess, String targetUserId, String ownCedentials) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.KICK);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        // Unlike BYE, KICK takes its session id from this side's own stream id, not the target's.
        message.setSessionId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    /**
     * Values go to the native socket unchanged, with no range checks here.
     */
    public void sendMetadata(int width, int height, double fps, double videoKbps, double audioKbps, int audioSampleRate) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        mSocket.sendMetadata(width, height, fps, videoKbps, audioKbps, audioSampleRate);
    }

    /**
     * Unlike the other senders, this one has no empty-target check, which lets the heartbeat call
     * it with empty strings.
     */
    public void sendPingSignal(String target_sess, String targetUserId, String ownCredentials, String extJson) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.PING);
        // An empty target_sess leaves the to-stream id unset. The heartbeat passes all empty
        // strings, so its ping carries only the from-stream id.
        if (!TextUtils.isEmpty(target_sess)) {
            message.setToStreamId(target_sess.substring("rtmp://".length()));
        }
        // The from-stream id is always set, so even an empty heartbeat ping names the sending
        // stream.
        message.setFromStreamId( mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCredentials).setMessageExtJson(extJson);
        String[] strings = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), strings, strings.length);
    }

    /**
     * Differs from sendResponseToInvite only in the message type. The response code is attached to
     * the CALL_RES message.
     */
    public void sendResponseToCall(String target_sess, String targetUserId, String ownCedentials, BidirectRtmpMessage.ResponseCode responseCode) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.CALL_RES);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials).setResponseCode(responseCode);
        String[] params = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), params, params.length);
    }

    /**
     * Same steps as sendResponseToCall, but it sends an INVITE_RES message.
     */
    public void sendResponseToInvite(String target_sess, String targetUserId, String ownCedentials, BidirectRtmpMessage.ResponseCode responseCode) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        if (TextUtils.isEmpty(target_sess)) {
            throw new IllegalArgumentException("targetStreamUrl is empty.");
        }
        BidirectRtmpMessage message = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.INVITE_RES);
        message.setToStreamId(target_sess.substring("rtmp://".length()));
        message.setFromStreamId(mStreamURL.substring("rtmp://".length()));
        message.setToUserId(targetUserId).setFromUserId(ownCedentials).setResponseCode(responseCode);
        String[] params = message.getParamsList();
        sendRtmpCommand(message.getCommandName(), params, params.length);
    }

    /**
     * data, len, timestamp and type go to the native socket unchanged. len is not checked against
     * data.length here.
     */
    public void sendRtmpPacket(byte[] data, int len, long timestamp, int type) {
        if (!isConnected()) {
            throw new IllegalStateException("RtmpSocket not inited.");
        }
        mSocket.sendRtmpPacket(data, len, timestamp, type);
    }

    /**
     * Passing null silences every callback, because each dispatch checks for a listener first.
     */
    public void setEventListener(BidirectRtmpEventListener listener) {
        this.mEventListener = listener;
    }

    /**
     * Replaces the level set in the constructor.
     */
    public void setLogLevel(int logLevel) {
        mSocket.setLogLevel(logLevel);
    }
}
