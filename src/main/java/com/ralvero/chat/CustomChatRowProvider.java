/*
 * Provides no custom row presenter, returning null; maps every message to row type 0 and declares
 * 11 custom row types.
 */
package com.ralvero.chat;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

public class CustomChatRowProvider implements BjsxCustomChatRowProvider{

    @Override
    public ChatRowPresenter getCustomChatRow(EMMessage message, int position,
                                              BaseAdapter adapter) {
        return null;
    }

    @Override
    public int getCustomChatRowType(EMMessage message) {
        return 0;
    }

    @Override
    public int getCustomChatRowTypeCount() {
        return 11;
    }

}
