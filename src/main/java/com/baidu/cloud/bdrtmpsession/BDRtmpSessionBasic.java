/*
 * Ties one bidirectional RTMP socket to a list of Conversation objects, one per remote stream, so
 * a host or guest can place, answer and end calls. The constructor creates the socket and
 * registers this object as its listener. createStream connects the socket, and startConversation
 * and stopConversation then require it to be connected. An incoming call signal creates a callee
 * conversation and asks the app through onConversationRequest; the app answers by calling
 * startConversation or stopConversation with the same remote URL. Other socket signals are offered
 * to the conversations in list order, and conversations report back through the
 * OnConversationEventListener methods, which forward to the app and drop finished entries.
 */
package com.baidu.cloud.bdrtmpsession;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.cloud.bdrtmpsession.Conversation.Conversation;
import com.baidu.cloud.bdrtmpsession.Conversation.GuestAsCalleeConversation;
import com.baidu.cloud.bdrtmpsession.Conversation.GuestAsCallerConversation;
import com.baidu.cloud.bdrtmpsession.Conversation.HostAsCalleeConversation;
import com.baidu.cloud.bdrtmpsession.Conversation.HostAsCallerConversation;
import com.baidu.cloud.rtmpsocket.BidirectRtmpEventListener;
import com.baidu.cloud.rtmpsocket.BidirectRtmpMessage;
import com.baidu.cloud.rtmpsocket.BidirectRtmpSocket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BDRtmpSessionBasic implements Conversation.OnConversationEventListener, BidirectRtmpEventListener {

    /**
     * Passed as the local user id to every conversation and call response; it stays empty until
     * setUserId is called.
     */
    private String userId  = "";
    /**
     * Empty until setStreamingURL succeeds, and createStream refuses to connect while it is empty;
     * it also becomes each conversation's local stream id.
     */
    protected String mStreamUrl = "";
    /**
     * Host selects the Host conversation classes and Guest the Guest ones; Audience is rejected by
     * createStream, destroyStream, startConversation and stopConversation.
     */
    protected UserRole mUserRole = UserRole.Host;
    /**
     * Holds Conversation objects; entries are removed when a conversation reports failure or end,
     * and all are cleared by destroyStream. Copy-on-write, because the timeout thread removes
     * entries while socket signals and API calls iterate the list.
     */
    private List conversations = null;
    /**
     * Shared with every conversation, which sends its signals through this same socket.
     */
    protected BidirectRtmpSocket mRtmpStack = null;
    /**
     * Optional, and every forwarding method checks it for null; while it is null, onCallSignal
     * ignores incoming calls entirely.
     */
    private OnSessionEventListener eventListener = null;

    /**
     * User role in session
     *
     */
    public enum UserRole {
        /**
         * Host, who creates the stream.
         */
        Host,

        /**
         * Guest. Host or guest can make a call or answer a call.
         */
        Guest,

        /**
         * Audience. Audience can only answer a call.
         */
        Audience
    }


    /**
     * Registering this object on the new socket routes the socket's callbacks into the overrides
     * below.
     */
    public BDRtmpSessionBasic(UserRole role) {
        conversations = new CopyOnWriteArrayList<Conversation>();
        mUserRole = role;
        mRtmpStack = new BidirectRtmpSocket();
        mRtmpStack.setEventListener(this);
    }


    /**
     * Set user id.
     *
     * @param userId Unique user id.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }


    /**
     * Set user role.
     *
     * @param role New user role.
     */
    public void setUserRole(UserRole role) {
        this.mUserRole = role;
    }

    /**
     * Get RtmpSocket in bidirectional session.
     *
     * @return RtmpSocket.
     */
    public BidirectRtmpSocket getRtmpSocket() {
        return this.mRtmpStack;
    }

    /**
     * Set streaming url.
     *
     * @param streamUrl Streaming url, start with "rtmp://".
     */
    public void setStreamingURL(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl) || !streamUrl.startsWith("rtmp://")) {
            throw new IllegalArgumentException("Streaming url is not right");
        }
        mStreamUrl = streamUrl;
    }

    /***
     * This must be called before you make or answer a call.
     */
    public void createStream() {
        // A null role is rejected the same way as Audience.
        if (mUserRole == null || mUserRole == UserRole.Audience) {
            throw new IllegalStateException("Current user role is not host.");
        }
        if (TextUtils.isEmpty(mStreamUrl)) {
            throw new IllegalStateException("Current streaming url is not right");
        }
        // This only starts the connection; startConversation later requires isConnected(), and
        // onSessionConnected tells the app that the socket is connected.
        mRtmpStack.connect(mStreamUrl);
    }

    /**
     * This must be called after you made or answered a call.
     */
    public void destroyStream() {
        if (mUserRole == null || mUserRole == UserRole.Audience) {
            throw new IllegalStateException("Current user role is not host.");
        }

        // Iterates a snapshot because stop() can report onConversationEnded, which removes that
        // conversation from this list in the middle of the loop.
        Iterator iter = new ArrayList(conversations).iterator();
        while(iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            conversation.stop();
        }
        // Also drops conversations that stop() leaves in place, such as a host callee that sent
        // KICK and is still Stopping while it waits for an ACK.
        conversations.clear();
        mRtmpStack.disconnect();
    }

    /**
     * Set event listener.
     *
     * @param eventListener Event listener.
     */
    public void setEventListener(OnSessionEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     *  To start a conversation with remote.
     *
     * @param remoteStreamUrl Streaming url of remote user.
     * @param remoteUserId    User id of remote user.
     */
    public void startConversation(String remoteStreamUrl, String remoteUserId) {

        Log.d("BDRtmpSessionBasic", "Entered startConversation");

        // Both placing and answering a call go through here, so the socket must already have been
        // connected through createStream.
        if (mRtmpStack == null || !mRtmpStack.isConnected()) {
            throw new IllegalStateException("RtmpSocket is not inited.");
        }
        if (TextUtils.isEmpty(remoteStreamUrl) || !remoteStreamUrl.startsWith("rtmp://")) {
            throw new IllegalArgumentException("Streaming url is not right");
        }
        if (mUserRole == null || mUserRole == UserRole.Audience) {
            throw new IllegalStateException("Current user role is Audience.");
        }

        // A matching entry (ports ignored, see containRemoteUrl) is started instead of adding a
        // duplicate. For a callee conversation created by onCallSignal, this is how the app
        // accepts the call; a GuestAsCallerConversation that has left Idle ignores start().
        Iterator iter = conversations.iterator();
        while (iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            if (conversation.containRemoteUrl(remoteStreamUrl)) {
                conversation.start();
                return;
            }
        }

        // This call is brand new.
        Conversation conversation;
        // Audience was rejected above, so every role that reaches the else branch is Guest.
        if (mUserRole == UserRole.Host) {
            conversation = new HostAsCallerConversation(mRtmpStack);
        }
        else {
            conversation = new GuestAsCallerConversation(mRtmpStack);
        }

        // The conversation is listed and given its listener and ids before start(), because
        // start() sends the call signal with these ids and any reply or timeout must find it in
        // the list.
        this.conversations.add(conversation);

        conversation.setListener(this);
        conversation.setLocalUserId(this.userId);
        conversation.setRemoteUserId(remoteUserId);
        conversation.setLocalStreamId(mStreamUrl);
        conversation.setRemoteStreamId(remoteStreamUrl);
        conversation.start();

    }

    /**
     * To stop a conversation with remote.
     *
     * @param remoteStreamUrl Streaming url of remote user.
     * @param remoteUserId    User id of remote user.
     */
    public void stopConversation(String remoteStreamUrl, String remoteUserId) {

        Log.d("BDRtmpSessionBasic", "Entered stopConversation");

        if (mRtmpStack == null || !mRtmpStack.isConnected()) {
            throw new IllegalStateException("RtmpSocket is not inited.");
        }
        if (TextUtils.isEmpty(remoteStreamUrl) || !remoteStreamUrl.startsWith("rtmp://")) {
            throw new IllegalArgumentException("Streaming url is not right");
        }
        if (mUserRole == null || mUserRole == UserRole.Audience) {
            throw new IllegalStateException("Current user role is Audience.");
        }

        // Only the first conversation whose URL matches is stopped. A shown callee conversation
        // still in Calling replies DENIED; an accepted call is ended instead.
        Iterator iter = conversations.iterator();
        while (iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            if (conversation.containRemoteUrl(remoteStreamUrl)) {
                conversation.stop();
                return;
            }
        }
    }

    /**
     * Socket errors go to the app unchanged, and the conversations list is left as it is.
     */
    @Override
    public void onSessionError(int error) {
        Log.d("BDRtmpSessionBasic", "Entered onSessionError");
        if (this.eventListener != null) {
            this.eventListener.onError(error);
        }
    }

    @Override
    public void onSessionConnected() {
        Log.d("BDRtmpSessionBasic", "Entered onSessionConnected");
        if (this.eventListener != null) {
            this.eventListener.onSessionConnected();
        }
    }

    @Override
    public void onCallSignal(final String remoteUserId, final String remoteStreamId) {

        Log.d("BDRtmpSessionBasic", "Entered onCallSignal");

        // With no app listener, nobody can accept or refuse, so the call gets no reply and no
        // conversation is created.
        if (eventListener == null) {
            return;
        }

        // A call whose stream id is our own URL (ports aside, as in containRemoteUrl) is treated as
        // a call to ourselves and is denied locally.
        if (!TextUtils.isEmpty(remoteStreamId)
                && mStreamUrl.replaceFirst(":\\d+", "").equals(remoteStreamId.replaceFirst(":\\d+", ""))) {
            Log.e("BDRtmpSessionBasic", "You can not call yourself.");
            if (eventListener != null) {
                eventListener.onConversationFailed(remoteUserId, OnSessionEventListener.FailureReason.DENIED);
            }
            return;
        }

        // The caller gets RINGING before the app is asked. Host replies with sendResponseToCall
        // and Guest with sendResponseToInvite, the same methods each callee conversation uses
        // later.
        if (mUserRole == UserRole.Host) {
            this.mRtmpStack.sendResponseToCall(remoteStreamId, remoteUserId, userId,
                    BidirectRtmpMessage.ResponseCode.RINGING);
        }
        else {
            this.mRtmpStack.sendResponseToInvite(remoteStreamId, remoteUserId, userId,
                    BidirectRtmpMessage.ResponseCode.RINGING);
        }

        // The callee constructor sets Calling, which arms a 20000 ms watchdog. If the app neither
        // accepts nor refuses in that time, onConversationFailed reports TIMEOUT and removes the
        // entry.
        Conversation conversation;
        if (mUserRole == UserRole.Host) {
            conversation = new HostAsCalleeConversation(mRtmpStack);
        }
        else {
            conversation = new GuestAsCalleeConversation(mRtmpStack);
        }
        this.conversations.add(conversation);

        conversation.setListener(this);
        conversation.setLocalUserId(userId);
        conversation.setRemoteUserId(remoteUserId);
        conversation.setLocalStreamId(mStreamUrl);
        conversation.setRemoteStreamId(remoteStreamId);
        // The app accepts by calling startConversation(remoteStreamId, remoteUserId) or refuses
        // with stopConversation; both find this entry by URL.
        this.eventListener.onConversationRequest(remoteStreamId, remoteUserId);
    }

    /**
     * Info and ping signals are received but not acted on.
     */
    @Override
    public void onInfoSignal(String remoteUserId, String remoteStreamId, String info) {

    }

    @Override
    public void onPingSignal(String remoteUserId, String remoteStreamId, String ping) {

    }

    @Override
    public void onResponseSignal(String remoteUserId, String remoteStreamId, int code) {

        // The signal goes to the conversations in list order and stops at the first one that
        // returns true. The shown conversation types return true whenever the stream id matches
        // theirs (ports aside), so a signal for an unknown stream is dropped.
        Iterator iter = conversations.iterator();
        while(iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            if (conversation.onResponseSignal(remoteUserId, remoteStreamId, code)) {
                return;
            }
        }
    }

    @Override
    public void onCancelSignal(String remoteUserId, String remoteStreamId) {
        // CANCEL, ACK, KICK and BYE use the same first-match dispatch as onResponseSignal.
        Iterator iter = conversations.iterator();
        while(iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            if (conversation.onCancelSignal(remoteUserId, remoteStreamId)) {
                return;
            }
        }
    }

    @Override
    public void onAckSignal(String remoteUserId, String remoteStreamId) {
        Iterator iter = conversations.iterator();
        while(iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            if (conversation.onAckSignal(remoteUserId, remoteStreamId)) {
                return;
            }
        }
    }

    @Override
    public void onKickSignal(String remoteUserId, String remoteStreamId) {
        Iterator iter = conversations.iterator();
        while(iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            if (conversation.onKickSignal(remoteUserId, remoteStreamId)) {
                return;
            }
        }
    }

    @Override
    public void onByeSignal(String remoteUserId, String remoteStreamId) {
        Iterator iter = conversations.iterator();
        while(iter.hasNext()) {
            Conversation conversation = (Conversation)iter.next();
            if (conversation.onByeSignal(remoteUserId, remoteStreamId)) {
                return;
            }
        }
    }

    /**
     * Preparing, destroying and ringing notifications are not passed on to the app.
     */
    @Override
    public void onPreparingConversation(Conversation conversation) {
    }

    @Override
    public void onDestroyingConversation(Conversation conversation) {
    }

    @Override
    public void onConversationStarted(Conversation conversation) {
        Log.d("BDRtmpSessionBasic", "Entered onConversationStarted");

        if(this.eventListener != null) {
            this.eventListener.onConversationStarted(conversation.getRemoteUserId());
        }
    }

    @Override
    public void onConversationFailed(Conversation conversation, OnSessionEventListener.FailureReason reason) {

        Log.d("BDRtmpSessionBasic", "Entered onConversationFailed");

        if (this.eventListener != null) {
            this.eventListener.onConversationFailed(conversation.getRemoteUserId(), reason);
        }
        // Removed after notifying the listener. This can run from the timeout thread or from
        // inside an iteration over this list, which the copy-on-write list allows.
        conversations.remove(conversation);
    }

    @Override
    public void onConversationEnded(Conversation conversation) {

        Log.d("BDRtmpSessionBasic", "Entered onConversationEnded");

        if (this.eventListener != null) {
            this.eventListener.onConversationEnded(conversation.getRemoteUserId());
        }
        // Ended conversations are removed like failed ones, so a later startConversation with the
        // same URL creates a fresh conversation.
        conversations.remove(conversation);
    }

    @Override
    public void onConversationRinging(Conversation conversation) {
    }
}
