// Stand-in for the chat SDK's EMMessageListener (the served SDK needs Android-only native libraries and
// its vendor's cloud): what the client is told about messages, on the main thread. This chat server
// only ever tells onMessageReceived (text messages others send into a room the client is in).
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {
    void onMessageReceived(List<EMMessage> messages);

    void onCmdMessageReceived(List<EMMessage> messages);

    void onMessageRead(List<EMMessage> messages);

    void onMessageDelivered(List<EMMessage> messages);

    void onMessageRecalled(List<EMMessage> messages);

    void onMessageChanged(EMMessage message, Object change);
}
