// Stand-in for the chat SDK's EMMessage (the served SDK needs Android-only native libraries and its
// vendor's cloud): a text message with string attributes, its chat type, sender and receiver, and
// the status that sending gives it.
package com.hyphenate.chat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    private final String msgId = UUID.randomUUID().toString();
    private final String from;
    private final String to;
    private final boolean received;
    private final EMTextMessageBody body;
    private final Map<String, String> attributes = Collections.synchronizedMap(new HashMap<>());
    private volatile ChatType chatType = ChatType.Chat;
    private volatile Status status;
    volatile boolean unread;

    EMMessage(String from, String to, boolean received, String text, Status status) {
        this.from = from;
        this.to = to;
        this.received = received;
        this.body = new EMTextMessageBody(text);
        this.status = status;
        this.unread = received;
    }

    /** A new text message from the signed-in user to username (a user, or a room's id), not sent yet. */
    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(EMClient.getInstance().currentUser(), username, false, content, Status.CREATE);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value != null ? value : defaultValue;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** The other side of a one-to-one chat; the receiving group or room otherwise. */
    public String conversationId() {
        return received && chatType == ChatType.Chat ? from : to;
    }

    public String getMsgId() {
        return msgId;
    }

    public Status status() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    public EMMessageBody getBody() {
        return body;
    }
}
