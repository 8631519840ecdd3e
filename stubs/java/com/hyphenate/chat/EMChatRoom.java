// Stand-in for the chat SDK's EMChatRoom (the served SDK needs Android-only native libraries and its
// vendor's cloud): a room of the in-process chat server (EMServer), with its members in joining order
// and the messages sent into it. Its state is guarded by EMServer's lock.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EMChatRoom {
    final String id;
    final String name;
    final Set<String> members = new LinkedHashSet<>();
    final List<EMMessage> messages = new ArrayList<>();

    EMChatRoom(String id) {
        this.id = id;
        this.name = id;
    }
}
