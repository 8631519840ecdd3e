// TEMP-CHAT-STUB
// Stand-in for the chat SDK's EMChatManager (temporary copy until the chat SDK stand-in is merged).
package com.hyphenate.chat;

public class EMChatManager {
    public void loadAllConversations() {
    }
}
