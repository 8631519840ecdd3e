// Stand-in for the chat SDK's EMChatRoomChangeListener (the served SDK needs Android-only native
// libraries and its vendor's cloud): what the client is told about the chat rooms it is in, on the
// main thread. This chat server tells onChatRoomDestroyed, onMemberJoined and onMemberExited (see
// EMServer); it has no admins, owners, mutes or announcements.
package com.hyphenate;

import java.util.List;

public interface EMChatRoomChangeListener {
    void onChatRoomDestroyed(String roomId, String roomName);

    void onMemberJoined(String roomId, String participant);

    void onMemberExited(String roomId, String roomName, String participant);

    void onRemovedFromChatRoom(String roomId, String roomName, String participant);

    void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime);

    void onMuteListRemoved(String chatRoomId, List<String> mutes);

    void onAdminAdded(String chatRoomId, String admin);

    void onAdminRemoved(String chatRoomId, String admin);

    void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner);

    void onAnnouncementChanged(String chatRoomId, String announcement);
}
