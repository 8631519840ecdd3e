// TEMP-CHAT-STUB
// Stand-in for the chat SDK's EMGroupManager (temporary copy until the chat SDK stand-in is merged).
package com.hyphenate.chat;

public class EMGroupManager {
    public void loadAllGroups() {
    }
}
