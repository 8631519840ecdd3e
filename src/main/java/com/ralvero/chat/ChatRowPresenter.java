package com.ralvero.chat;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

/**
 * What a BjsxCustomChatRowProvider hands back for a custom row: it makes that row's view, which the
 * message list then sets up and updates like any other row.
 */
public interface ChatRowPresenter {
    /**
     * This only makes the view. The list calls setUpView and updateView on it afterwards, for new
     * and reused rows.
     */
    ChatRow createChatRow(Context context, EMMessage message, int position, BaseAdapter adapter);
}
