// Stand-in for the chat UI kit's EaseConstant (the served kit needs the chat SDK's Android-only native
// libraries): the chat type number of a chat room.
package com.hyphenate.easeui;

public class EaseConstant {
    public static final int CHATTYPE_CHATROOM = 3;
}
