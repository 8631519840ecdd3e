/*
 * Base state machine for one call between the local user and one remote stream, shared by the
 * caller and callee variants. Subclasses receive their ids through the setters, move mState with
 * setState as signals are sent or received, and report progress to mListener. The session finds
 * the conversation for an incoming signal through containRemoteUrl. Entering Calling starts a
 * 20-second watchdog thread that reports TIMEOUT if the state is still Calling when it wakes;
 * moving to any other state interrupts that thread.
 */
package com.baidu.cloud.bdrtmpsession.Conversation;

import android.text.TextUtils;

import com.baidu.cloud.bdrtmpsession.OnSessionEventListener;
import com.baidu.cloud.rtmpsocket.BidirectRtmpSocket;

public abstract class Conversation {
    public static enum State {
        Idle,      // Nothing happen.
        Calling,   // Calling signal is sent or received.
        Received,  // Call is accepted.
        Connected, // Call is answered. Could start streaming.
        Stopping,  // Streaming is stopped. Ending signal is sent or received.
        Ended      // End signal is received.
    }

    public interface OnConversationEventListener {
        public void onPreparingConversation(Conversation conversation);
        public void onDestroyingConversation(Conversation conversation);
        public void onConversationStarted(Conversation conversation);
        public void onConversationFailed(Conversation conversation, OnSessionEventListener.FailureReason reason);
        public void onConversationEnded(Conversation conversation);
        public void onConversationRinging(Conversation conversation);
    }

    /**
     * Volatile because the watchdog reads it on its own thread after sleeping.
     */
    protected volatile State mState = State.Idle;
    protected String mLocalStreamId = "";
    protected String mLocalUserId = "";
    protected String mRemoteStreamId = "";
    protected String mRemoteUserId = "";
    private String extraInfo = "";
    /**
     * The watchdog for the current Calling period, if any; a new thread is created each time the
     * state becomes Calling.
     */
    private Thread callThread = null;


    protected OnConversationEventListener mListener = null;
    protected BidirectRtmpSocket mRtmpStack = null;

    /**
     * A null socket is rejected here, so subclasses can send through mRtmpStack without checking.
     */
    public Conversation(BidirectRtmpSocket server) {
        if (server == null) {
            throw new IllegalArgumentException("RtmpSocket is null");
        }
        mRtmpStack = server;
    }

    public String getLocalUserId() {
        return mLocalUserId;
    }

    public String getRemoteUserId() {
        return mRemoteUserId;
    }

    public String getLocalStreamId() {
        return mLocalStreamId;
    }
    public String getRemoteStreamId() {
        return mRemoteStreamId;
    }
    public String getExtraInfo() { return extraInfo; }
    public State getState() { return mState; }

    public void setLocalUserId(String localUserId) {
        this.mLocalUserId = localUserId;
    }
    public void setRemoteUserId(String remoteUserId) {
        this.mRemoteUserId = remoteUserId;
    }
    public void setLocalStreamId(String localStreamId) {
        // Null is turned into "" here and in setRemoteStreamId, so containRemoteUrl can call
        // replaceFirst on mRemoteStreamId without a null check.
        this.mLocalStreamId = TextUtils.isEmpty(localStreamId) ? "" : localStreamId;
    }
    public void setRemoteStreamId(String remoteStreamId) {
        this.mRemoteStreamId = TextUtils.isEmpty(remoteStreamId) ? "" : remoteStreamId;
    }

    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    public void setListener(OnConversationEventListener listener) {
        this.mListener = listener;
    }

    public void setState(State state) {
        this.mState = state;
        // The watchdog sleeps 20000 ms. If the state leaves Calling sooner, the else branch
        // interrupts it, the sleep ends early, and the check below finds another state, so no
        // TIMEOUT is sent.
        if (this.mState == State.Calling) {
            this.callThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try { Thread.sleep(20000); }
                    catch (InterruptedException e) { }
                    // In the session, this listener passes TIMEOUT to the app and removes the
                    // conversation; mState itself stays Calling.
                    if (mState == State.Calling && mListener != null) {
                        mListener.onConversationFailed(Conversation.this, OnSessionEventListener.FailureReason.TIMEOUT);
                    }
                }
            });
            this.callThread.start();
        }
        else {
            // Any state other than Calling interrupts a running watchdog and waits up to 2000 ms
            // for it to finish before returning.
            if (this.callThread != null && this.callThread.isAlive()) {
                this.callThread.interrupt();
                try { this.callThread.join(2000); } catch (InterruptedException e) { }
            }
        }

    }

    public abstract void start();
    public abstract void stop();
    public abstract boolean onResponseSignal(String remoteUserId, String remoteStreamId, int code);
    public abstract boolean onCancelSignal(String remoteUserId, String remoteStreamId);
    public abstract boolean onKickSignal(String remoteUserId, String remoteStreamId);
    public abstract boolean onByeSignal(String remoteUserId, String remoteStreamId);
    public abstract boolean onAckSignal(String remoteUserId, String remoteStreamId);

    public boolean containRemoteUrl(String streamId) {
        if (TextUtils.isEmpty(streamId)) {
            return false;
        }
        streamId = streamId.replaceFirst(":\\d+", "");
        return streamId.equals(this.mRemoteStreamId.replaceFirst(":\\d+", ""));
    }
}
