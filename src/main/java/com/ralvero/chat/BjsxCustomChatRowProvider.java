/*
 * Contract for supplying a custom chat row presenter per message, that row's type, and the total
 * number of custom row types.
 */
package com.ralvero.chat;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

public interface BjsxCustomChatRowProvider {
    ChatRowPresenter getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
    int getCustomChatRowType(EMMessage message);
    int getCustomChatRowTypeCount();
}
