// Stand-in for the chat SDK's EMChatManager (the served SDK needs Android-only native libraries and its
// vendor's cloud): the client's conversations, kept in memory (one per id), sending into the
// in-process chat server's rooms (EMServer), and the message listeners.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                                       boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    private EMConversation conversationOf(EMMessage message) {
        // ChatType and EMConversationType name the same three kinds.
        return getConversation(message.conversationId(),
                EMConversation.EMConversationType.valueOf(message.getChatType().name()), true);
    }

    /** Stores the message in the conversation of its receiver (the room, for a room message). */
    public void saveMessage(EMMessage message) {
        conversationOf(message).insert(message);
    }

    /**
     * Hands the message to the server: SUCCESS when it is a room message whose sender is in that
     * room (it is then delivered there), FAIL otherwise. The message is kept in its conversation.
     */
    public void sendMessage(EMMessage message) {
        message.setStatus(EMServer.deliver(message) ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
        conversationOf(message).insert(message);
    }

    /** Loads every conversation into memory with its latest message, as after signing in. */
    public synchronized void loadAllConversations() {
        for (EMConversation conversation : conversations.values()) {
            conversation.loadLatest();
        }
    }

    synchronized void unloadAll() {
        for (EMConversation conversation : conversations.values()) {
            conversation.unload();
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** A message from another member: stored in its conversation, then told to the listeners. */
    void receive(EMMessage message) {
        saveMessage(message);
        final List<EMMessage> messages = new ArrayList<>();
        messages.add(message);
        EMClient.post(() -> {
            for (EMMessageListener listener : listeners) {
                listener.onMessageReceived(messages);
            }
        });
    }
}
