package com.baidu.cloud.rtmpsocket;

/**
 * 双向rtmp链接事件回调。
 */
public interface BidirectRtmpEventListener {

    /** CallResponseCode.OK */
    int CallResponseCodeOK        = 200;
    /** CallResponseCode.RINGING */
    int CallResponseCodeRINGING   = 201;
    /** CallResponseCode.DENIED */
    int CallResponseCodeDENIED    = 400;
    /** CallResponseCode.OFFLINE */
    int CallResponseCodeOFFLINE   = 401;
    /** CallResponseCode.TIMEOUT */
    int CallResponseCodeTIMEOUT   = 300;


    /** 链接失败 */
    int ErrorCodeConnectToServerFailed      = -1;
    /** Publish 失败 */
    int ErrorCodePulishStreamFailed         = -2;
    /** 断开链接错误 */
    int ErrorCodeDisconnectFromServerFailed = -3;
    /** 未知流错误 */
    int ErrorCodeUnknownStreamingError      = -6;
    /** 推流时发现网络质量不佳 */
    int ErrorCodeWeakConnection             = -7;
    /** 服务器端断开 */
    int ErrorCodeServerNetworkError         = -8;
    /** 作为客户端时出现网络错误 */
    int ErrorCodeLocalNetworkError          = -9;

    /**
     * 链接建立成功
     */
    void onSessionConnected();

    /**
     * session error
     *
     * @param error 错误码， 参见 ErrorCode
     */
    void onSessionError(int error);

    
    
    /* Server -> Publisher */
    /**
     * Ping 信号
     * @param fromUserId push uri的param部分
     * @param fromStreamId push uri的host:port部分。
     * @param localTimesStamp LongDateToString的结果
     */
    void onPingSignal(final String fromUserId, final String fromStreamId, final String localTimesStamp);

    /**
     * Kick 信号
     * @param fromUserId push uri的param部分
     * @param fromStreamId push uri的host:port部分。
     */
    void onKickSignal(final String fromUserId, final String fromStreamId);

    /**
     * Bye 信号 观众 -> 主播， 观看观众退出了
     * @param fromUserId      start uri的param部分
     * @param fromStreamId    start uri的host:port部分。
     */
    void onByeSignal(final String fromUserId, final String fromStreamId);

    /**
     * Ack 信号
     * @param fromUserId 发送放的 usrId
     * @param fromStreamId 发送放的抓拍地址
     */
    void onAckSignal(final String fromUserId, final String fromStreamId);

    /**
     * Call 信号 观众 -> 主播， 观众发起连接请求
     * @param fromUserId      start uri的param部分
     * @param fromStreamId    start uri的host:port部分。
     */
    void onCallSignal(final String fromUserId, final String fromStreamId);

    /**
     * Call 或者 Invite的信号回复。
     * @param fromUserId push uri的param部分
     * @param fromStreamId push uri的host:port部分。
     * @param responseCode    回复的码 @see CallResponseCodeXXXX
     */
    void onResponseSignal(final String fromUserId, final String fromStreamId, int responseCode);

    /**
     * Call or Invite 信号 对发出Call 或者 Invite 时，在信号超时前收到表明通话终结的消息。
     * @param fromUserId 发送方的 usrId
     * @param fromStreamId 发送方的抓拍地址
     */
    void onCancelSignal(final String fromUserId, final String fromStreamId);

    /**
     * Notification 信号 后台正常消息和通知消息
     * @param fromUserId 发送方的userid
     * @param fromStreamId 发送方的id
     * @param message 发送方的流id 或者名称
     */
    void onInfoSignal(final String fromUserId, final String fromStreamId, final String message);



}
