// Stand-in for the chat SDK vendor's cloud, the chat server (not reachable here): an in-process
// server of chat rooms, their members and the messages sent into them, behind EMClient. Its public
// methods let a run act as other members; this process's client (EMClient), when its user is in the
// room, hears of it through its listeners on the main thread, as the SDK would tell it.
package com.hyphenate.chat;

import com.hyphenate.easeui.model.EaseDingMessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EMServer {
    private static final Map<String, EMChatRoom> rooms = new HashMap<>();

    private EMServer() {
    }

    /** member joins roomId (made on its first join); the client in that room hears onMemberJoined. */
    public static synchronized EMChatRoom join(String roomId, String member) {
        EMChatRoom room = rooms.get(roomId);
        if (room == null) {
            room = new EMChatRoom(roomId);
            rooms.put(roomId, room);
        }
        if (room.members.add(member) && clientHears(room, member)) {
            chatroomManager().tell(l -> l.onMemberJoined(roomId, member));
        }
        return room;
    }

    /** member leaves roomId; the client in that room hears onMemberExited. */
    public static synchronized void leave(String roomId, String member) {
        final EMChatRoom room = rooms.get(roomId);
        if (room != null && room.members.remove(member) && clientHears(room, member)) {
            chatroomManager().tell(l -> l.onMemberExited(room.id, room.name, member));
        }
    }

    /**
     * member, who must be in roomId, sends text into it with attributes given as name, value pairs
     * (e.g. "msgType", "chat", "userName", "Bob", "userStar", "3"). The client in that room stores it
     * in the room's conversation and hears onMessageReceived. Returns the message.
     */
    public static synchronized EMMessage sendText(String roomId, String member, String text, String... attributes) {
        EMChatRoom room = rooms.get(roomId);
        if (room == null || !room.members.contains(member)) {
            throw new IllegalStateException(member + " is not in chat room " + roomId);
        }
        EMMessage message = new EMMessage(member, roomId, true, text, EMMessage.Status.SUCCESS);
        message.setChatType(EMMessage.ChatType.ChatRoom);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            message.setAttribute(attributes[i], attributes[i + 1]);
        }
        room.messages.add(message);
        if (clientHears(room, member)) {
            EMClient.getInstance().chatManager().receive(message);
        }
        return message;
    }

    /** member acknowledges a ding message: the message's ack users gain member and its listener is told. */
    public static void ackDing(String member, EMMessage message) {
        EaseDingMessageHelper.get().addAckUser(message, member);
    }

    /** Destroys roomId; the client that was in it hears onChatRoomDestroyed. */
    public static synchronized void destroy(String roomId) {
        final EMChatRoom room = rooms.remove(roomId);
        if (room != null && clientHears(room, null)) {
            chatroomManager().tell(l -> l.onChatRoomDestroyed(room.id, room.name));
        }
    }

    /** The members of roomId in joining order (empty for no such room). */
    public static synchronized List<String> members(String roomId) {
        EMChatRoom room = rooms.get(roomId);
        return room == null ? new ArrayList<>() : new ArrayList<>(room.members);
    }

    /** The messages that reached roomId, from every member, this client included, in order. */
    public static synchronized List<EMMessage> messages(String roomId) {
        EMChatRoom room = rooms.get(roomId);
        return room == null ? new ArrayList<>() : new ArrayList<>(room.messages);
    }

    static synchronized List<String> existingRoomMembers(String roomId) {
        EMChatRoom room = rooms.get(roomId);
        if (room == null) {
            throw new IllegalStateException("no chat room " + roomId);
        }
        return new ArrayList<>(room.members);
    }

    /** A room message from a sender in the room reaches it; anything else does not. */
    static synchronized boolean deliver(EMMessage message) {
        EMChatRoom room = rooms.get(message.getTo());
        if (message.getChatType() != EMMessage.ChatType.ChatRoom || room == null
                || !room.members.contains(message.getFrom())) {
            return false;
        }
        room.messages.add(message);
        return true;
    }

    static synchronized void leaveAll(String member) {
        for (EMChatRoom room : rooms.values()) {
            room.members.remove(member);
        }
    }

    static synchronized void clear() {
        rooms.clear();
    }

    // The client's user is in the room and is not the one acting.
    private static boolean clientHears(EMChatRoom room, String actor) {
        String user = EMClient.getInstance().currentUser();
        return user != null && !user.equals(actor) && room.members.contains(user);
    }

    private static EMChatRoomManager chatroomManager() {
        return EMClient.getInstance().chatroomManager();
    }
}
