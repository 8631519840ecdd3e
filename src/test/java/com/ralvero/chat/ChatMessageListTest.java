/*
 * Renders chat-room messages stored in the chat client through ChatMessageList and checks the rows
 * it lays out. setUp resets the client and puts a new list into a plain Activity. saved() stores a
 * room message with an optional msgType and fixed star and name attributes, and laidOut() runs
 * pending main-looper work and lays the list out at 600 by 600 so the ListView has real child
 * rows. The second test installs a custom row provider and follows one message's status from
 * creation to a failed send.
 */
package com.ralvero.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseConstant;
import com.ralvero.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageListTest {
    private Activity activity;
    private ChatMessageList list;

    @Before
    public void setUp() {
        // Reset first so messages saved by an earlier test do not show up in this room.
        EMClient.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No attribute set, as when the view is built in code rather than inflated.
        list = new ChatMessageList(activity, null);
        activity.setContentView(list);
    }

    private static EMMessage saved(String text, String msgType) {
        EMMessage message = EMMessage.createTxtSendMessage(text, "room1");
        if (msgType != null) {
            message.setAttribute("msgType", msgType);
        }
        // These attributes are what the rows show in the star count and user name views.
        message.setAttribute("userStar", "3");
        message.setAttribute("userName", "Ann");
        message.setChatType(EMMessage.ChatType.ChatRoom);
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }

    // Runs the posted refreshes, then lays the list out as the screen would.
    private ListView laidOut() {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact size lets the ListView create child views for the rows that fit; three short
        // rows fit in 600 pixels.
        int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 600, 600);
        return list.getListView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsChatAndAutoMessagesAsTextRows() {
        saved("hello", "chat");
        saved("Ann joined", "autoMsg");
        saved("no type", null);
        // init loads the room's saved messages in the order they were saved.
        list.init("room1", EaseConstant.CHATTYPE_CHATROOM, new CustomChatRowProvider());

        ListView listView = laidOut();
        // Messages typed "chat" and untyped ones show the name with a colon, while an "autoMsg"
        // row shows an empty name.
        assertEquals(3, listView.getChildCount());
        View chat = listView.getChildAt(0);
        assertTrue(chat instanceof ChatRowText);
        assertEquals("3", text(chat, R.id.id_text_starNum));
        assertEquals("Ann:", text(chat, R.id.id_chat_username));
        assertEquals("hello", text(chat, R.id.id_tv_chat_content));
        View auto = listView.getChildAt(1);
        assertEquals("", text(auto, R.id.id_chat_username));
        assertEquals("Ann joined", text(auto, R.id.id_tv_chat_content));
        assertEquals("Ann:", text(listView.getChildAt(2), R.id.id_chat_username));
    }

    @Test
    public void providerRowComesFirstAndFollowsStatus() {
        // Records the message status each time the custom row refreshes its view.
        final List<EMMessage.Status> seen = new ArrayList<>();
        final ChatRowPresenter presenter = new ChatRowPresenter() {
            @Override
            public ChatRow createChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
                return new ChatRowText(context, message, position, adapter) {
                    @Override
                    protected void onViewUpdate(EMMessage msg) {
                        seen.add(msg.status());
                        super.onViewUpdate(msg);
                    }
                };
            }
        };
        saved("hi", "chat");
        EMMessage gift = saved("a rose", "gift");
        // The provider offers its presenter only for "gift" messages; for any other message it
        // returns null and the list uses its own ChatRowText.
        list.init("room1", EaseConstant.CHATTYPE_CHATROOM, new BjsxCustomChatRowProvider() {
            @Override
            public ChatRowPresenter getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
                return getCustomChatRowType(message) == 1 ? presenter : null;
            }

            @Override
            public int getCustomChatRowType(EMMessage message) {
                return "gift".equals(message.getStringAttribute("msgType", null)) ? 1 : 0;
            }

            @Override
            public int getCustomChatRowTypeCount() {
                return 1;
            }
        });

        ListView listView = laidOut();
        View custom = listView.getChildAt(1);
        // The chat message gets exactly ChatRowText while the gift gets the anonymous subclass, so
        // the provider is consulted before the built-in rows.
        assertSame(ChatRowText.class, listView.getChildAt(0).getClass());
        assertTrue(custom.getClass().isAnonymousClass());
        assertEquals("a rose", text(custom, R.id.id_tv_chat_content));
        // Before any send the gift's last seen status is CREATE.
        assertEquals(EMMessage.Status.CREATE, seen.get(seen.size() - 1));

        // Nobody signed in is in room1, so the send fails.
        EMClient.getInstance().chatManager().sendMessage(gift);
        // The failed send only shows after refresh and a new layout, when the row updates again
        // and records FAIL.
        list.refresh();
        laidOut();
        assertEquals(EMMessage.Status.FAIL, seen.get(seen.size() - 1));
    }
}
