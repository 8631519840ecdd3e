/*
 * Drives a call placed by the local user through its states. start sends an invite and enters
 * Calling. A response signal then moves it on: OK leads to Received, ringing only notifies, and
 * timeout, denied or offline end it with a failure reason. An ack completes either the connection
 * (Received to Connected) or the teardown (Stopping to Ended). stop either cancels a pending call
 * at once or sends a kick and waits for that ack. Every signal handler returns false for a stream
 * id this conversation does not contain, and true once it has taken the signal, even if the state
 * did not change.
 */
package com.baidu.cloud.bdrtmpsession.Conversation;

import com.baidu.cloud.bdrtmpsession.OnSessionEventListener;
import com.baidu.cloud.rtmpsocket.BidirectRtmpEventListener;
import com.baidu.cloud.rtmpsocket.BidirectRtmpSocket;

public class HostAsCallerConversation extends Conversation {

    public HostAsCallerConversation(BidirectRtmpSocket socket) {
        super(socket);
    }

    @Override
    public boolean onAckSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }

        // Received is set by an OK response, so this ack completes the handshake: listeners hear
        // preparing before the state becomes Connected, then started.
        if (mState == State.Received) {
            if (mListener != null) {
                mListener.onPreparingConversation(this);
            }

            setState(State.Connected);
            if (mListener != null) {
                mListener.onConversationStarted(this);
            }
        } else if (mState == State.Stopping) {
            if (mListener != null) {
                mListener.onDestroyingConversation(this);
            }

            setState(State.Ended);
            if (mListener != null) {
                mListener.onConversationEnded(this);
            }
        }

        return true;
    }

    @Override
    public boolean onByeSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }

        // A bye only moves Connected to Stopping; the end comes with a later ack. In any other
        // state the bye is consumed with no change.
        if (mState == State.Connected) {
            setState(State.Stopping);
        }

        return true;
    }

    @Override
    public boolean onCancelSignal(String remoteUserId, String remoteStreamId) {
        // Cancel and kick are matched to this conversation but change no state here.
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onKickSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onResponseSignal(String remoteUserId, String remoteStreamId, int code) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }

        // Codes not listed fall through to default and are still reported as handled.
        switch (code) {
            case BidirectRtmpEventListener.CallResponseCodeOK:
                // OK tells the listener nothing yet; it is told when the matching ack arrives in
                // onAckSignal.
                setState(State.Received);
                break;
            case BidirectRtmpEventListener.CallResponseCodeRINGING:
                if (mListener != null) {
                    mListener.onConversationRinging(this);
                }
                break;
            case BidirectRtmpEventListener.CallResponseCodeTIMEOUT:
                setState(State.Ended);
                if (mListener != null) {
                    mListener.onConversationFailed(this, OnSessionEventListener.FailureReason.TIMEOUT);
                }
                break;
            case BidirectRtmpEventListener.CallResponseCodeDENIED:
                setState(State.Ended);
                if (mListener != null) {
                    mListener.onConversationFailed(this, OnSessionEventListener.FailureReason.DENIED);
                }
                break;
            case BidirectRtmpEventListener.CallResponseCodeOFFLINE:
                setState(State.Ended);
                if (mListener != null) {
                    mListener.onConversationFailed(this, OnSessionEventListener.FailureReason.OFFLINE);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * 尝试开启会话，进入Calling状态并发送invite消息，等待Response消息
     */
    @Override
    public void start() {
        // Only an Idle conversation can start, so a second call to start is ignored.
        if (mState != State.Idle) {
            return;
        }

        mRtmpStack.sendInviteSignal(mRemoteStreamId, mRemoteUserId, mLocalUserId);
        setState(State.Calling);
    }

    @Override
    public void stop() {
        // No answer has come while Calling, so a cancel ends the call at once without waiting for
        // an ack.
        if (mState == State.Calling) {
            mRtmpStack.sendCancelSignal(mRemoteStreamId, mRemoteUserId, mLocalUserId);
            setState(State.Ended);
            if (mListener != null) {
                mListener.onConversationEnded(this);
            }
        } else if (mState == State.Connected || mState == State.Received) {
            // Stopping is set before the kick goes out; onAckSignal finishes the teardown only
            // when it sees Stopping. Idle, Stopping and Ended make stop do nothing.
            setState(State.Stopping);
            mRtmpStack.sendKickSignal(mRemoteStreamId, mRemoteUserId, mLocalUserId);
        }
    }
}
