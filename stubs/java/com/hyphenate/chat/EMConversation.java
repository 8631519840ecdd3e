// Stand-in for the chat SDK's EMConversation (the served SDK needs Android-only native libraries and
// its vendor's cloud): the messages of one conversation in arrival order. All are stored (the SDK's
// database); the newest ones from some point on are loaded in memory: new messages always are,
// loadMoreMsgFromDB loads older ones, and signing out unloads them.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    public enum EMConversationType { Chat, GroupChat, ChatRoom }

    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> stored = new ArrayList<>();
    // stored[loadedFrom..] are in memory
    private int loadedFrom;

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    /** The messages loaded in memory, oldest first. */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(stored.subList(loadedFrom, stored.size()));
    }

    /** The number of stored messages, loaded or not. */
    public synchronized int getAllMsgCount() {
        return stored.size();
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId (null: the newest) into memory and
     * returns them, oldest first; an unknown id loads nothing.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = startMsgId == null ? stored.size() : indexOf(startMsgId);
        if (end < 0) {
            return new ArrayList<>();
        }
        int start = Math.max(0, end - pageSize);
        loadedFrom = Math.min(loadedFrom, start);
        return new ArrayList<>(stored.subList(start, end));
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : stored) {
            message.unread = false;
        }
    }

    public synchronized void markMessageAsRead(String messageId) {
        int index = indexOf(messageId);
        if (index >= 0) {
            stored.get(index).unread = false;
        }
    }

    synchronized void insert(EMMessage message) {
        if (indexOf(message.getMsgId()) < 0) {
            stored.add(message);
        }
    }

    synchronized void unload() {
        loadedFrom = stored.size();
    }

    synchronized void loadLatest() {
        loadedFrom = Math.min(loadedFrom, Math.max(0, stored.size() - 1));
    }

    private int indexOf(String messageId) {
        for (int i = 0; i < stored.size(); i++) {
            if (stored.get(i).getMsgId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }
}
