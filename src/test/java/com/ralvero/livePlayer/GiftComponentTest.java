/*
 * Drives the live room's gift panel under Robolectric against the app server and chat server that
 * LiveRoom prepares. Each test starts from openPanel, which gives USER 1000 diamonds, opens the
 * room, taps the gift button and waits for the four gift cells. The helpers pick a cell, tap send,
 * wait for the balance label and read the combo rows. The tests check prices, charging, chat
 * announcements and combo counts, picking a cell scrolled into view, and the refusals and closing.
 */
package com.ralvero.livePlayer;

import static com.ralvero.livePlayer.LiveRoom.idle;
import static com.ralvero.livePlayer.LiveRoom.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMServer;
import com.hyphenate.chat.EMTextMessageBody;
import com.ralvero.R;
import com.ralvero.chat.ChatMessageList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

/** The gift panel (J11) through the live room: the gift button, the grid, sending and combos. */
@RunWith(RobolectricTestRunner.class)
public class GiftComponentTest {
    /**
     * Set anew for each test by openPanel and read by every helper below.
     */
    private LivePlayerActivity room;
    private GridView grid;

    @Before
    public void openPanel() throws Exception {
        LiveRoom.freshServers();
        // Comes after freshServers, whose reset clears balances; the label then reads 余额：1000钻石.
        AppServer.setBalance(LiveRoom.USER, 1000);
        room = LiveRoom.open(LiveRoom.params()).get();
        room.findViewById(R.id.id_present).performClick();
        grid = room.findViewById(R.id.id_gift_list);
        // The cells fill from an answer that arrives off the main thread, so the looper runs until
        // all four exist; the tests index them 0 to 3.
        idleUntil("the gift grid", () -> grid.getChildCount() == 4);
    }

    private String text(int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    private void pick(int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private void send() {
        room.findViewById(R.id.id_send_gift_button).performClick();
    }

    private void sendAndWait(String balance) {
        send();
        // The label changes when the server's answer is applied; the extra idle runs every
        // main-looper task queued by then, so later asserts see its effects.
        idleUntil("the balance " + balance, () -> text(R.id.id_balance).equals("余额：" + balance + "钻石"));
        idle();
    }

    private List<String> giftRows() {
        LinearLayout rows = room.findViewById(R.id.ll_gift_parent);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void sendsGiftsAndCountsCombos() {
        assertEquals(View.VISIBLE, room.findViewById(R.id.id_gift_layout).getVisibility());
        List<String> prices = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            prices.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        assertEquals(List.of("1钻石", "10钻石", "100钻石", "500钻石"), prices);
        assertEquals("余额：1000钻石", text(R.id.id_balance));

        // Rose costs 1 diamond: 1000 - 1 leaves 999 on the server and in the label.
        pick(0);
        sendAndWait("999");
        assertEquals(999, AppServer.getBalance(LiveRoom.USER));
        assertEquals("礼物发送成功！", ShadowToast.getTextOfLatestToast());
        ListAdapter chat = ((ChatMessageList) room.findViewById(R.id.id_message_list)).getListView().getAdapter();
        EMMessage last = (EMMessage) chat.getItem(chat.getCount() - 1);
        assertEquals("gift", last.getStringAttribute("msgType", null));
        assertEquals("Anna向主播送了一件价值为1钻石的Rose", ((EMTextMessageBody) last.getBody()).getMessage());
        List<EMMessage> reached = EMServer.messages(LiveRoom.CHAT_ROOM);
        assertEquals(last, reached.get(reached.size() - 1));
        assertEquals(List.of("Anna Rose x1"), giftRows());

        // Sending again without a new pick resends Rose: 999 - 1 = 998, and its row counts up to
        // x2 instead of adding a row.
        sendAndWait("998");
        assertEquals(List.of("Anna Rose x2"), giftRows());

        // Heart costs 10: 998 - 10 = 988, and it gets its own row after Rose's.
        pick(1);
        send();
        pick(0);    // before the server answers: the announcement names the gift sent
        idleUntil("the balance 988", () -> text(R.id.id_balance).equals("余额：988钻石"));
        idle();
        assertEquals(List.of("Anna Rose x2", "Anna Heart x1"), giftRows());
        assertEquals(988, AppServer.getBalance(LiveRoom.USER));
        last = (EMMessage) chat.getItem(chat.getCount() - 1);
        assertEquals("Anna向主播送了一件价值为10钻石的Heart", ((EMTextMessageBody) last.getBody()).getMessage());
    }

    @Test
    public void picksAGiftScrolledIntoView() {
        // One column two cells high shows only part of the four gifts. After scrolling to 3, the
        // cell for position 3 is child 3 - first, e.g. child 1 when first is 2. Rocket costs 500,
        // leaving 500.
        grid.getLayoutParams().height = grid.getChildAt(0).getHeight() * 2;
        grid.setNumColumns(1);
        grid.requestLayout();
        grid.setSelection(3);
        idle();
        int first = grid.getFirstVisiblePosition();
        assertTrue(first > 0 && grid.getChildCount() < 4);
        grid.performItemClick(grid.getChildAt(3 - first), 3, 3);
        sendAndWait("500");
        assertEquals(List.of("Anna Rocket x1"), giftRows());
    }

    @Test
    public void refusesWithoutPickOrBalanceAndCloses() {
        send();
        assertEquals("请选择礼物！", ShadowToast.getTextOfLatestToast());

        // The server now holds 50 while the label still shows 1000. The 100-diamond gift at 2
        // would leave -50, so the server refuses, its errmsg is toasted and neither balance
        // changes.
        AppServer.setBalance(LiveRoom.USER, 50);
        pick(2);
        send();
        idleUntil("the refusal", () -> "balance too low".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50, AppServer.getBalance(LiveRoom.USER));
        assertEquals("余额：1000钻石", text(R.id.id_balance));

        room.findViewById(R.id.id_close_gift).performClick();
        assertEquals(View.GONE, room.findViewById(R.id.id_gift_layout).getVisibility());
    }
}
