// Stand-in for the chat SDK's EMGroupManager (the served SDK needs Android-only native libraries and
// its vendor's cloud): this in-process chat server has chat rooms only, no groups.
package com.hyphenate.chat;

public class EMGroupManager {
    /** Loads the user's groups into memory; this server keeps no groups, so there are none to load. */
    public void loadAllGroups() {
    }
}
