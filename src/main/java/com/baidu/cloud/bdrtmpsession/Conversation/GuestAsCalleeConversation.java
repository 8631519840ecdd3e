/*
 * Callee side of a call for a non-host user, created by the session when an invite arrives. The
 * constructor enters Calling and so arms the base-class timeout. start accepts with an OK
 * response, and stop refuses with DENIED while the state is still Calling. After accepting, this
 * side runs the whole handshake itself, sending its own ACK and reaching Connected inside start.
 * Later CANCEL or KICK signals end the call; other signals for its stream are claimed and
 * otherwise ignored.
 */
package com.baidu.cloud.bdrtmpsession.Conversation;

import com.baidu.cloud.rtmpsocket.BidirectRtmpMessage;
import com.baidu.cloud.rtmpsocket.BidirectRtmpSocket;

public class GuestAsCalleeConversation extends Conversation {

    public GuestAsCalleeConversation(BidirectRtmpSocket mediaSocket) {
        super(mediaSocket);

        this.setState(State.Calling);
    }

    @Override
    public void start() {
        // Only Calling can be accepted, so calling start again after acceptance or refusal does
        // nothing.
        if (this.mState != Conversation.State.Calling) {
            return;
        }
        // Guest accepts the MO call.
        this.mRtmpStack.sendResponseToInvite(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId, BidirectRtmpMessage.ResponseCode.OK);
        // Leaving Calling here stops the timeout watchdog before the listener hears
        // onPreparingConversation.
        this.setState(State.Received);
        if (this.mListener != null) {
            this.mListener.onPreparingConversation(this);
        }
        this.mRtmpStack.sendAckSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
        // The listener gets onPreparingConversation before the ACK and onConversationStarted only
        // after Connected is set.
        this.setState(State.Connected);
        if (this.mListener != null) {
            this.mListener.onConversationStarted(this);
        }
    }

    @Override
    public void stop() {
        if (this.mState == State.Calling) {
            // Guest refuses the MO request.
            this.mRtmpStack.sendResponseToInvite(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId, BidirectRtmpMessage.ResponseCode.DENIED);
            // setState(Ended) also stops the watchdog, so the refusal is reported only as an end,
            // never as a TIMEOUT.
            this.setState(State.Ended);
            if (this.mListener != null) {
                this.mListener.onConversationEnded(this);
            }
        }
        else if (this.mState == Conversation.State.Connected || this.mState == Conversation.State.Received) {
            // An accepted call is torn down locally: BYE, then onDestroyingConversation while
            // Stopping, then ACK and Ended, with no wait for a reply.
            this.mRtmpStack.sendByeSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
            this.setState(State.Stopping);
            if (this.mListener != null) {
                this.mListener.onDestroyingConversation(this);
            }
            this.mRtmpStack.sendAckSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
            this.setState(State.Ended);
            if (this.mListener != null) {
                this.mListener.onConversationEnded(this);
            }
        }
    }

    @Override
    public boolean onResponseSignal(String remoteUserId, String remoteStreamId, int code) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Guest should not receive this RESPONSE
        return true;
    }

    @Override
    public boolean onCancelSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Guest receives CANCEL signal of the MT call.
        switch (this.mState) {
            // While still Calling the app has not accepted, so nothing needs destroying and only
            // onConversationEnded is sent.
            case Calling: {
                this.setState(State.Ended);
                if (this.mListener != null) {
                    this.mListener.onConversationEnded(this);
                }
                break;
            }
            // An accepted call also gets onDestroyingConversation, before the state becomes Ended.
            case Received:
            case Connected: {
                if (this.mListener != null) {
                    this.mListener.onDestroyingConversation(this);
                }
                this.setState(State.Ended);
                if (this.mListener != null) {
                    this.mListener.onConversationEnded(this);
                }
                break;
            }
            case Idle: {
                // Nothing to do.
                break;
            }
            // Stopping and Ended end up here; the signal is still claimed, so no other
            // conversation receives it.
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
        // Guest receives the KICK signal of the MO call.
        if (this.mState == Conversation.State.Connected) {
            // KICK is acted on only in Connected; in any other state the signal is claimed and
            // dropped.
            this.setState(State.Stopping);
            if (this.mListener != null) {
                this.mListener.onDestroyingConversation(this);
            }
            this.mRtmpStack.sendAckSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
            this.setState(State.Ended);
            if (this.mListener != null) {
                this.mListener.onConversationEnded(this);
            }
        }
        return true;
    }

    @Override
    public boolean onByeSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // A matching BYE is consumed without changing the state.
        return true;
    }

    @Override
    public boolean onAckSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Guest should not receive the ACK signal of the MT call.
        return true;
    }
}
