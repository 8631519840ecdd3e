// Stand-in for the chat UI kit's EaseCommonUtils (the served kit needs the chat SDK's Android-only
// native libraries): the conversation type of a chat type number.
package com.hyphenate.easeui.utils;

import com.hyphenate.chat.EMConversation.EMConversationType;
import com.hyphenate.easeui.EaseConstant;

public class EaseCommonUtils {
    /** 1: one-to-one chat, 2: group, EaseConstant.CHATTYPE_CHATROOM (3): chat room. */
    public static EMConversationType getConversationType(int chatType) {
        if (chatType == EaseConstant.CHATTYPE_CHATROOM) {
            return EMConversationType.ChatRoom;
        }
        return chatType == 2 ? EMConversationType.GroupChat : EMConversationType.Chat;
    }
}
