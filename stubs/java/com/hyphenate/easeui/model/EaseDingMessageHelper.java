// Stand-in for the chat UI kit's EaseDingMessageHelper (the served kit needs the chat SDK's
// Android-only native libraries): a ding message is one carrying the DING_ATTRIBUTE attribute; the
// users who acknowledged it (EMServer.ackDing) and the listener told of them are kept per message.
package com.hyphenate.easeui.model;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EaseDingMessageHelper {
    public interface IAckUserUpdateListener {
        void onUpdate(List<String> list);
    }

    public static final String DING_ATTRIBUTE = "ding";

    private static final EaseDingMessageHelper INSTANCE = new EaseDingMessageHelper();

    private final Map<String, List<String>> ackUsers = new ConcurrentHashMap<>();
    private final Map<String, IAckUserUpdateListener> listeners = new ConcurrentHashMap<>();

    public static EaseDingMessageHelper get() {
        return INSTANCE;
    }

    public boolean isDingMessage(EMMessage message) {
        return message.getStringAttribute(DING_ATTRIBUTE, null) != null;
    }

    /** The users who acknowledged the message so far, or null when none has. */
    public List<String> getAckUsers(EMMessage message) {
        List<String> users = ackUsers.get(message.getMsgId());
        return users == null ? null : new ArrayList<>(users);
    }

    /** Sets (null: removes) the listener told, on the main thread, of the message's new ack users. */
    public void setUserUpdateListener(EMMessage message, IAckUserUpdateListener listener) {
        if (listener == null) {
            listeners.remove(message.getMsgId());
        } else {
            listeners.put(message.getMsgId(), listener);
        }
    }

    /** user acknowledged message; ignored unless it is a ding message not yet acknowledged by user. */
    public void addAckUser(EMMessage message, String user) {
        if (!isDingMessage(message)) {
            return;
        }
        List<String> users = ackUsers.computeIfAbsent(message.getMsgId(), id -> new ArrayList<>());
        final List<String> copy;
        synchronized (users) {
            if (users.contains(user)) {
                return;
            }
            users.add(user);
            copy = new ArrayList<>(users);
        }
        final IAckUserUpdateListener listener = listeners.get(message.getMsgId());
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onUpdate(copy));
        }
    }
}
