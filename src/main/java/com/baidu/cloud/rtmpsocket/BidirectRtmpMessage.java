/*
 * Builds and parses signaling messages held as a map of string keys and values. An outgoing
 * message starts from the MessageType constructor, which stores the version entry. Chained setters
 * then add fields, turning null into an empty string. getParamsList flattens the map into
 * alternating key and value strings. An incoming message arrives as such an alternating array: its
 * "signal_type" pair becomes the command name and every other pair goes into the map, where the
 * getters read it back with defaults. ResponseCode maps the text sent on the wire to the numeric
 * response codes of BidirectRtmpEventListener.
 */
package com.baidu.cloud.rtmpsocket;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 信令消息封装解析类。
 */
public class BidirectRtmpMessage {

    private static final String VERSION_VALUE       = "LCS/1.0";
    private static final String VERSION_KEY         = "version";
    private static final String SESSION_ID_KEY      = "session_id";
    private static final String FROM_USER_ID_KEY    = "from_id";
    private static final String FROM_USER_NAME_KEY  = "from_name";
    private static final String FROM_STREAM_ID_KEY  = "from_stream_id";
    private static final String TO_USER_ID_KEY      = "to_id";
    private static final String TO_USER_NAME_KEY    = "to_name";
    private static final String TO_STREAM_ID_KEY    = "to_stream_id";
    private static final String RES_CODE_KEY        = "code";
    private static final String EXT_JSON_KEY        = "ext_json";
    /**
     * Matches a colon followed by digits, so the stream id setters strip a port, for example
     * "host:1935/live" becomes "host/live".
     */
    private static final String REGS_OF_PORT        = ":\\d+";


    /**
     * Each constant carries the lowercase text used as the command name of an outgoing message.
     */
    public enum MessageType {
        CALL("call"),
        INVITE("invite"),
        ACK("ack"),
        CANCEL("cancel"),
        KICK("kick"),
        BYE("bye"),
        PING("ping"),
        INFO("info"),
        CALL_RES("call_res"),
        INVITE_RES("invite_res");

        private String name = "";

        private MessageType(String name) {
            this.name = name;
        }

        public final String getType() {
            return name;
        }
    }


    public enum ResponseCode {
        OK("OK"),
        DENIED("DENIED"),
        TIMEOUT("TIMEOUT"),
        RINGING("RINGING"),
        OFFLINE("OFFLINE");

        private String name = "";

        private ResponseCode(String name) {
            this.name = name;
        }

        public final String getType() {
            return name;
        }

        /**
         * Gives the matching CallResponseCode constant of BidirectRtmpEventListener.
         */
        public final int getCode() {
            // Any name not matched below, which among the constants is only OK, falls through to
            // CallResponseCodeOK.
            if (name.equals("DENIED")) {
                return BidirectRtmpEventListener.CallResponseCodeDENIED;

            } else if (name.equals("OFFLINE")) {
                return BidirectRtmpEventListener.CallResponseCodeOFFLINE;

            } else if (name.equals("TIMEOUT")) {
                return BidirectRtmpEventListener.CallResponseCodeTIMEOUT;

            } else if (name.equals("RINGING")) {
                return BidirectRtmpEventListener.CallResponseCodeRINGING;

            } else {
                return BidirectRtmpEventListener.CallResponseCodeOK;
            }
        }
    }

    /**
     * Stays empty for a parsed message whose array has no "signal_type" pair.
     */
    private String mCmdName     = "";

    /**
     * Raw map whose keys and values are expected to be strings; getParamsList and the getters cast
     * on that assumption.
     */
    private HashMap mParamPairs = null;

    public BidirectRtmpMessage(MessageType type) {
        mCmdName = type.getType();

        mParamPairs = new HashMap();
        mParamPairs.put(VERSION_KEY, VERSION_VALUE);
    }

    /**
     * The array is read as key, value, key, value, so it must be non-null, non-empty and of even
     * length. For example {"signal_type","call","from_id","u1"} gives command "call" and one map
     * entry. A repeated key keeps its last value, and unlike the other constructor no version
     * entry is added.
     */
    public BidirectRtmpMessage(String[] encodedMsgStringList) {
        if (encodedMsgStringList==null || encodedMsgStringList.length==0 || encodedMsgStringList.length%2 != 0) {
            throw new IllegalArgumentException("Wrong parameters");
        }

        int count = encodedMsgStringList.length;

        String key = "";
        String value = "";
        mParamPairs = new HashMap();

        for (int index = 0; index < count;) {
            key = encodedMsgStringList[index++];
            value = encodedMsgStringList[index++];

            // The null check keeps equals from failing on a null key; such a key is stored in the
            // map like any other.
            if (key!=null && key.equals("signal_type")) {
                mCmdName = value;
            } else {
                mParamPairs.put(key, value);
            }
        }
    }

    public BidirectRtmpMessage setSessionId(String sessionId) {
        // A session id is required here, so null or empty throws instead of being stored.
        if (TextUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("sessionId is empty");
        }
        mParamPairs.put(SESSION_ID_KEY, sessionId);
        return this;
    }

    public BidirectRtmpMessage setFromUserId(String userId) {
        if (userId == null) {
            userId = "";
        }
        mParamPairs.put(FROM_USER_ID_KEY, userId);
        return this;
    }
    public BidirectRtmpMessage setFromUserName(String userName) {
        if (userName == null) {
            userName = "";
        }
        mParamPairs.put(FROM_USER_NAME_KEY, userName);
        return this;
    }

    public BidirectRtmpMessage setFromStreamId(String fromStreamId) {
        if (TextUtils.isEmpty(fromStreamId)) {
            throw new IllegalArgumentException("fromStreamId is empty");
        }

        // replaceFirst removes only the first ":digits" match, so a later one stays in the id.
        fromStreamId = fromStreamId.replaceFirst(REGS_OF_PORT, "");
        mParamPairs.put(FROM_STREAM_ID_KEY, fromStreamId);
        return this;
    }

    public BidirectRtmpMessage setToUserId(String userId) {
        if (userId == null) {
            userId = "";
        }
        mParamPairs.put(TO_USER_ID_KEY, userId);
        return this;
    }

    public BidirectRtmpMessage setToUserName(String userName) {
        if (userName == null) {
            userName = "";
        }
        mParamPairs.put(TO_USER_NAME_KEY, userName);
        return this;
    }

    /**
     * Unlike setFromStreamId, null is accepted here and stored as an empty string before the port
     * is stripped.
     */
    public BidirectRtmpMessage setToStreamId(String toStreamId) {
        if (toStreamId == null) {
            toStreamId = "";
        }

        toStreamId = toStreamId.replaceFirst(REGS_OF_PORT, "");
        mParamPairs.put(TO_STREAM_ID_KEY, toStreamId);
        return this;
    }

    /**
     * The argument must not be null; its text, not its numeric code, is stored.
     */
    public BidirectRtmpMessage setResponseCode(ResponseCode responseCode) {
        mParamPairs.put(RES_CODE_KEY, responseCode.getType());
        return this;
    }

    public BidirectRtmpMessage setMessageExtJson(String message) {
        if (message == null) {
            message = "";
        }
        mParamPairs.put(EXT_JSON_KEY, message);
        return this;
    }

    /**
     * The array is twice the entry count long, with each key directly followed by its value. Pair
     * order follows HashMap iteration, not the order the setters were called.
     */
    public String[] getParamsList() {
        int count = mParamPairs.size() * 2;
        String[] paramsList = new String[count];

        int index = 0;
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)mParamPairs.entrySet()) {
            paramsList[index++] = entry.getKey();
            paramsList[index++] = entry.getValue();
        }

        return paramsList;
    }

    public String getCommandName() {
        return mCmdName;
    }

    public String getFromStreamId() {
        String fromStreamId = (String)mParamPairs.get(FROM_STREAM_ID_KEY);
        if (fromStreamId == null) {
            fromStreamId = "";
        }
        return fromStreamId;
    }

    public String getFromUserId() {
        String fromUserId = (String)mParamPairs.get(FROM_USER_ID_KEY);
        if (fromUserId == null) {
            fromUserId = "";
        }
        return fromUserId;
    }

    /**
     * A missing or empty code reads as TIMEOUT, while any unrecognized non-empty text reads as OK.
     */
    public ResponseCode getResponseCode() {
        String typeResCode = (String)mParamPairs.get(RES_CODE_KEY);
        if (TextUtils.isEmpty(typeResCode)) {
            return ResponseCode.TIMEOUT;
        } else if (typeResCode.equals("DENIED")) {
            return ResponseCode.DENIED;
        } else if (typeResCode.equals("OFFLINE")) {
            return ResponseCode.OFFLINE;
        } else if (typeResCode.equals("TIMEOUT")) {
            return ResponseCode.TIMEOUT;
        } else if (typeResCode.equals("RINGING")) {
            return ResponseCode.RINGING;
        } else {
            return ResponseCode.OK;
        }
    }

    /**
     * A missing ext_json entry and an empty one both return "".
     */
    public String getMessageExtJson() {
        String message = (String)mParamPairs.get(EXT_JSON_KEY);
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        return message;
    }

}
