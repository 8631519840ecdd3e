package com.baidu.cloud.bdrtmpsession;

/**
 * Callbacks to the application for session and conversation events. Remote parties are identified
 * by user id, except in onConversationRequest, which also gives the stream id needed to answer.
 */
public interface OnSessionEventListener {
    /**
     * Enumeration of failure reason in conversation
     *
     */
    public enum FailureReason {

        /**
         * CallService was denied
         */
        DENIED,

        /**
         * Timeout for conversation
         */
        TIMEOUT,

        /**
         * Callee is offline
         */
        OFFLINE
    }

    /**
     * Error occurred
     */
    public void onError(int errCode);

    /**
     * RTMP socket is connected.
     */
    public void onSessionConnected();

    /**
     * Received a request call
     *
     * @param remoteStreamId Stream ID of remote user
     * @param remoteUserId   User ID of remote user
     */
    public void onConversationRequest(String remoteStreamId, String remoteUserId);

    /**
     * Conversation is set up.
     */
    public void onConversationStarted(String remoteuserId);

    /**
     * Conversation is shut down
     */
    public void onConversationEnded(String remoteUserId);

    /**
     * Conversation is failed
     *
     * @param reason The reason why the conversation failed
     */
    public void onConversationFailed(String remoteUserId, FailureReason reason);
}
