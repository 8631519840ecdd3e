/*
 * Shows one chat conversation as rows. init fetches the conversation, wraps it in a MessageAdapter
 * and sets that on the ListView. refresh and refreshSelectLast post to a main-looper Handler,
 * where the adapter re-reads conversation.getAllMessages and notifies the list. An optional
 * BjsxCustomChatRowProvider picks each row's view type and may supply a presenter that builds the
 * row; without one a text row is built. init must run before either refresh call, since both use
 * the adapter it creates.
 */
package com.ralvero.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat message list: a ListView inside a SwipeRefreshLayout showing one conversation's loaded
 * messages, one row each. refresh and refreshSelectLast may be called from any thread; they run on
 * the UI thread.
 */
public class ChatMessageList extends RelativeLayout {
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final ListView listView;
    /**
     * Bound to the main looper, so refreshes requested from chat callbacks on other threads touch
     * the list only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MessageAdapter messageAdapter;

    public ChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        listView = new ListView(context);
        swipeRefreshLayout.addView(listView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the conversation chatId (made if new) of chatType, with rows from provider first. */
    public void init(String chatId, int chatType, BjsxCustomChatRowProvider provider) {
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(chatId, EaseCommonUtils.getConversationType(chatType), true);
        messageAdapter = new MessageAdapter(conversation, provider);
        listView.setAdapter(messageAdapter);
        // Posted like any refresh, so the selection happens on the UI thread after the adapter has
        // been set.
        refreshSelectLast();
    }

    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageAdapter.refresh();
            }
        });
    }

    /** Refreshes and selects the last row. */
    public void refreshSelectLast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageAdapter.refresh();
                // An empty conversation has no last row, so setSelection(-1) is never called.
                if (listView.getCount() > 0) {
                    listView.setSelection(listView.getCount() - 1);
                }
            }
        });
    }

    public ListView getListView() {
        return listView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    private class MessageAdapter extends BaseAdapter {
        private final EMConversation conversation;
        private final BjsxCustomChatRowProvider provider;
        /**
         * Starts empty, so the list reports 0 rows until the first refresh runs.
         */
        private List<EMMessage> messages = new ArrayList<>();

        MessageAdapter(EMConversation conversation, BjsxCustomChatRowProvider provider) {
            this.conversation = conversation;
            this.provider = provider;
        }

        void refresh() {
            // Takes whatever list the conversation holds at this moment; notifyDataSetChanged then
            // makes the ListView ask again for counts and views.
            messages = conversation.getAllMessages();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so ids are not stable across refreshes.
            return position;
        }

        // Type 0 is the text row; a provider's custom types 1..count follow it.
        @Override
        public int getViewTypeCount() {
            // For example, a provider with 3 custom types gives 4 view types.
            return provider == null ? 1 : provider.getCustomChatRowTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The provider's type must lie in 0..count, so that the ListView only recycles rows of
            // the same kind.
            return provider == null ? 0 : provider.getCustomChatRowType(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = getItem(position);
            // The ListView hands back only a row of the same view type, so a recycled row is
            // already the right ChatRow class and needs no presenter.
            ChatRow row = (ChatRow) convertView;
            if (row == null) {
                ChatRowPresenter presenter = provider == null ? null : provider.getCustomChatRow(message, position, this);
                row = presenter != null ? presenter.createChatRow(getContext(), message, position, this)
                        : new ChatRowText(getContext(), message, position, this);
            }
            // Both calls run for new and recycled rows alike, binding the row to the message at
            // this position.
            row.setUpView(message, position);
            row.updateView(message);
            return row;
        }
    }
}
