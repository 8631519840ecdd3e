/*
 * Caller side of a call placed by a non-host user. It starts in Idle; start sends the call signal
 * and enters Calling, which arms the base-class 20-second timeout. The response code from the
 * remote side then moves it to Connected or ends it with a failure reason. stop cancels a pending
 * call, or sends BYE and ACK for an accepted one. KICK ends a connected call, while CANCEL, BYE
 * and ACK for its stream are claimed and ignored.
 */
package com.baidu.cloud.bdrtmpsession.Conversation;

import com.baidu.cloud.bdrtmpsession.OnSessionEventListener;
import com.baidu.cloud.rtmpsocket.BidirectRtmpEventListener;
import com.baidu.cloud.rtmpsocket.BidirectRtmpSocket;

public class GuestAsCallerConversation extends Conversation {

    public GuestAsCallerConversation(BidirectRtmpSocket mediaSocket) {
        super(mediaSocket);
    }

    @Override
    public void start() {
        // Only an Idle conversation sends a call signal, so calling startConversation again for
        // the same URL while the call is pending or active does nothing.
        if (this.mState != State.Idle) {
            return;
        }
        //Guest makes an MO request to Host.
        this.mRtmpStack.sendCallSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
        // Calling is set after the signal is sent, so the 20-second timeout counts from the send.
        this.setState(State.Calling);
    }

    @Override
    public void stop() {
        if (this.mState == State.Calling) {
            // Guest cancels the MO call.
            this.mRtmpStack.sendCancelSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
            // Moving to Ended stops the watchdog, so no TIMEOUT follows the cancellation.
            this.setState(State.Ended);
            if (this.mListener != null) {
                this.mListener.onConversationEnded(this);
            }
        }
        else if (this.mState == State.Connected || this.mState == State.Received) {
            // Guest ends an established MO call.
            this.mRtmpStack.sendByeSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
            // The guest sends its own ACK after the BYE and ends at once, without waiting for the
            // remote side.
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
        // Guest receives responses of the MO call
        switch (code) {
            // OK runs Received and Connected in one pass: onPreparingConversation, then the ACK,
            // then onConversationStarted. Leaving Calling also stops the timeout.
            case BidirectRtmpEventListener.CallResponseCodeOK: {
                // The call is accepted
                this.setState(State.Received);
                if (this.mListener != null) {
                    this.mListener.onPreparingConversation(this);
                }
                this.mRtmpStack.sendAckSignal(this.mRemoteStreamId, this.mRemoteUserId, this.mLocalUserId);
                this.setState(State.Connected);
                if (this.mListener != null) {
                    this.mListener.onConversationStarted(this);
                }
                break;
            }
            // RINGING changes no state, so the 20-second timeout keeps running, and a callee who
            // never answers still ends in TIMEOUT.
            case BidirectRtmpEventListener.CallResponseCodeRINGING: {
                // Remote phone is ringing
                if (this.mListener != null) {
                    this.mListener.onConversationRinging(this);
                }
                break;
            }
            // Ended is set before the listener runs, which stops the watchdog so it cannot report
            // a second TIMEOUT; the session then removes this conversation.
            case BidirectRtmpEventListener.CallResponseCodeTIMEOUT: {
                // The call is timeout.
                this.setState(State.Ended);
                if (this.mListener != null) {
                    this.mListener.onConversationFailed(this, OnSessionEventListener.FailureReason.TIMEOUT);
                }
                break;
            }
            case BidirectRtmpEventListener.CallResponseCodeDENIED: {
                // The call is denied.
                this.setState(State.Ended);
                if (this.mListener != null) {
                    this.mListener.onConversationFailed(this, OnSessionEventListener.FailureReason.DENIED);
                }
                break;
            }
            case BidirectRtmpEventListener.CallResponseCodeOFFLINE: {
                // The remote user is offline.
                this.setState(State.Ended);
                if (this.mListener != null) {
                    this.mListener.onConversationFailed(this, OnSessionEventListener.FailureReason.OFFLINE);
                }
                break;
            }
        }
        // Codes not handled above are still claimed, and the state stays unchanged.
        return true;
    }

    @Override
    public boolean onCancelSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Guest should not receive the CANCEL signal of the MT call.
        return true;
    }

    @Override
    public boolean onKickSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Guest receives the KICK signal of the MO call.
        if (this.mState == Conversation.State.Connected) {
            // Only a Connected call reacts to KICK: it reports onDestroyingConversation, sends an
            // ACK, and then reports onConversationEnded.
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
        // Guest should not receive BYE signal of the ML call.
        return true;
    }

    @Override
    public boolean onAckSignal(String remoteUserId, String remoteStreamId) {
        if (!containRemoteUrl(remoteStreamId)) {
            return false;
        }
        // Guest should not receive the ACK signal of the MO call.
        return true;
    }
}
