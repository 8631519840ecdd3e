package com.baidu.cloud.bdrtmpsession.Conversation;

import com.baidu.cloud.rtmpsocket.BidirectRtmpMessage;
import com.baidu.cloud.rtmpsocket.BidirectRtmpSocket;

/**
 * Host answering an incoming call. The call connects only when the caller's ACK arrives after the
 * OK.
 */
public class HostAsCalleeConversation extends Conversation {

    public HostAsCalleeConversation(BidirectRtmpSocket mediaSocket) {
        super(mediaSocket);

        this.setState(State.Calling);
    }

    @Override
    public void start() {
        if (this.mState != State.Calling) {
            return;
        }

        // Host accepts the MT call.
        // The conversation stays in Received until onAckSignal sees the caller's ACK.
        this.setState(State.Received);
        this.mRtmpStack.sendResponseToCall(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId, BidirectRtmpMessage.ResponseCode.OK);
    }

    @Override
    public void stop() {
        if (this.mState == Conversation.State.Calling) {
            // Host refuses the MT call.
            this.mRtmpStack.sendResponseToCall(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId,
                    BidirectRtmpMessage.ResponseCode.DENIED);
            this.setState(State.Ended);
            if (this.mListener != null) {
                this.mListener.onConversationEnded(this);
            }
        }
        else if (this.mState == Conversation.State.Connected || this.mState == Conversation.State.Received) {
            // Host ends an established MT call.
            this.setState(State.Stopping);
            this.mRtmpStack.sendKickSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
        }
    }

    @Override
    public boolean onResponseSignal(String remoteUserId, String remoteStreamId, int code) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Host should not receive this RESPONSE
        return true;
    }

    @Override
    public boolean onCancelSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Host receives the CANCEL signal of the MO call.
        switch (this.mState) {
            case Calling : {
                this.setState(State.Ended);
                if (this.mListener != null) {
                    this.mListener.onConversationEnded(this);
                }
                break;
            }
            case Received:
            case Connected : {
                if (this.mListener != null) {
                    this.mListener.onDestroyingConversation(this);
                }
                this.setState(State.Ended);
                if (this.mListener != null) {
                    this.mListener.onConversationEnded(this);
                }
                break;
            }
            case Idle : {
                // Nothing to do.
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onKickSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Host should not receive the KICK signal of ML call.
        return true;
    }

    @Override
    public boolean onByeSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Host receives BYE signal of the MT call.
        if (this.mState == Conversation.State.Connected) {
            // Only a BYE received in Connected is acted on. The ACK that follows completes the end
            // of the call.
            this.setState(State.Stopping);
        }
        return true;
    }

    @Override
    public boolean onAckSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Host receives the ACK signal of the MT call.
        if (this.mState == Conversation.State.Received) {
            // MT call is accepted. Begins to publish and play.
            if (this.mListener != null) {
                this.mListener.onPreparingConversation(this);
            }
            this.setState(State.Connected);
            if(this.mListener != null) {
                this.mListener.onConversationStarted(this);
            }
        }
        else if (this.mState == Conversation.State.Stopping) {
            // MT call is stopped.
            if (this.mListener != null) {
                this.mListener.onDestroyingConversation(this);
            }
            this.setState(State.Ended);
            if (this.mListener != null) {
                this.mListener.onConversationEnded(this);
            }
        }
        return true;
    }
}
