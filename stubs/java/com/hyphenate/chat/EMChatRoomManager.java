// Stand-in for the chat SDK's EMChatRoomManager (the served SDK needs Android-only native libraries and
// its vendor's cloud): the signed-in user joins and leaves rooms of the in-process chat server
// (EMServer), pages through their members, and the room listeners are kept here.
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMChatRoomChangeListener;
import com.hyphenate.EMValueCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EMChatRoomManager {
    private final EMClient client;
    private final CopyOnWriteArrayList<EMChatRoomChangeListener> listeners = new CopyOnWriteArrayList<>();

    EMChatRoomManager(EMClient client) {
        this.client = client;
    }

    /** Needs a signed-in user and a non-empty id; the room is made on its first join. */
    public void joinChatRoom(String roomId, final EMValueCallBack<EMChatRoom> callback) {
        String user = client.currentUser();
        if (user == null) {
            EMClient.post(() -> callback.onError(EMClient.ERROR_NOT_LOGGED_IN, "not logged in"));
        } else if (TextUtils.isEmpty(roomId)) {
            EMClient.post(() -> callback.onError(EMClient.ERROR_INVALID_ROOM_ID, "chat room id is empty"));
        } else {
            final EMChatRoom room = EMServer.join(roomId, user);
            EMClient.post(() -> callback.onSuccess(room));
        }
    }

    public void leaveChatRoom(String roomId) {
        String user = client.currentUser();
        if (user != null) {
            EMServer.leave(roomId, user);
        }
    }

    /**
     * One page of the room's members in joining order, from cursor (null or empty: the first page).
     * The result's cursor leads to the next page and is empty on the last one. An unknown room
     * throws IllegalStateException.
     */
    public EMCursorResult<String> fetchChatRoomMembers(String roomId, String cursor, int pageSize) {
        List<String> members = EMServer.existingRoomMembers(roomId);
        int start = TextUtils.isEmpty(cursor) ? 0 : Integer.parseInt(cursor);
        int end = Math.min(members.size(), start + pageSize);
        EMCursorResult<String> result = new EMCursorResult<>();
        result.data = members.subList(Math.min(start, end), end);
        result.cursor = end < members.size() ? String.valueOf(end) : "";
        return result;
    }

    public void addChatRoomChangeListener(EMChatRoomChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeChatRoomListener(EMChatRoomChangeListener listener) {
        listeners.remove(listener);
    }

    void tell(final Consumer<EMChatRoomChangeListener> event) {
        EMClient.post(() -> {
            for (EMChatRoomChangeListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
