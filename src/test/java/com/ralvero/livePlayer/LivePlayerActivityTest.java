/*
 * Opens LivePlayerActivity from the JSON params as LiveRoom does and checks what it shows and
 * does. This covers the host details, avatar and player settings, and the follow label against the
 * server's follow status along with one-tap follow. It also covers the chat room's messages,
 * member count and notifications for other rooms, and finishing when the room goes or the join
 * fails. The remaining checks are the bars switched by the keyboard, and releasing the player and
 * leaving the room on destroy. Each test starts from fresh servers with USER logged in to chat.
 */
package com.ralvero.livePlayer;

import static com.ralvero.livePlayer.LiveRoom.CHAT_ROOM;
import static com.ralvero.livePlayer.LiveRoom.HOST;
import static com.ralvero.livePlayer.LiveRoom.LIVE_ROOM;
import static com.ralvero.livePlayer.LiveRoom.USER;
import static com.ralvero.livePlayer.LiveRoom.idle;
import static com.ralvero.livePlayer.LiveRoom.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMServer;
import com.ralvero.Constants;
import com.ralvero.R;
import com.ralvero.chat.ChatMessageList;
import com.ralvero.chat.ChatRowText;
import com.ralvero.widgets.RoundImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {

    @Before
    public void servers() {
        // Resets the app server, sets LIVE_ROOM's host and logs USER in to chat again, so follows
        // and balances from an earlier test do not carry over.
        LiveRoom.freshServers();
    }

    /**
     * Last entry of BDCloudMediaPlayer.created(); fails with an index error if no player was made.
     */
    private static BDCloudMediaPlayer newestPlayer() {
        List<BDCloudMediaPlayer> players = BDCloudMediaPlayer.created();
        return players.get(players.size() - 1);
    }

    private static String text(LivePlayerActivity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    /** The message list's rows (all ChatRowText), as their text. */
    private static List<String> rows(LivePlayerActivity room) {
        // Each row is built through the adapter's getView, so rows outside the visible area count
        // as well.
        ListView list = ((ChatMessageList) room.findViewById(R.id.id_message_list)).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertTrue(row instanceof ChatRowText);
            texts.add(((TextView) row.findViewById(R.id.id_tv_chat_content)).getText().toString());
        }
        return texts;
    }

    @Test
    public void opensFromItsParams() throws Exception {
        LivePlayerActivity room = LiveRoom.open(LiveRoom.params()).get();

        // Host name, charm (hostCharm 520) and host id come straight from the params.
        assertEquals("Bob", text(room, R.id.id_anchor_name));
        assertEquals("魅力值: 520", text(room, R.id.id_charm_value));
        assertEquals(HOST, text(room, R.id.id_value));
        RoundImageView avatar = room.findViewById(R.id.id_anchor_image);
        // The avatar is fetched from the app server's image URL off the main thread, so the looper
        // runs until it arrives as a bitmap.
        idleUntil("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
        assertTrue(EMServer.members(CHAT_ROOM).contains(USER));

        BDCloudMediaPlayer player = newestPlayer();
        // The stream URL joins Constants.livePlayUrl with the stream param; playUrl in the params
        // is empty.
        assertEquals(Constants.livePlayUrl + "stream1", player.getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(2, player.getVideoScalingMode());
        assertEquals(50, player.getMaxProbeTime());
        // Cache 60 * 1024 = 61440 bytes and probe size 32 * 1024 = 32768 bytes.
        assertEquals(60 * 1024, player.getMaxCacheSizeInBytes());
        assertEquals(200, player.getBufferTimeInMs());
        assertEquals(32 * 1024, player.getMaxProbeSize());
        assertTrue(player.isFrameChasing());
        assertEquals(AudioManager.STREAM_MUSIC, room.getVolumeControlStream());
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) room.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void followTextFollowsTheServerAndOneTapFollows() throws Exception {
        AppServer.follow(LIVE_ROOM, USER, HOST);
        LivePlayerActivity followed = LiveRoom.open(LiveRoom.params()).get();
        // A follow set before opening makes the server's status "1", shown as 已关注.
        idleUntil("followed", () -> "已关注".equals(text(followed, R.id.id_follow_button)));

        AppServer.reset();
        // reset forgets the host as well, so it is named again.
        AppServer.setHost(LIVE_ROOM, HOST);
        // The params say followed; the server's "0" wins.
        LivePlayerActivity room = LiveRoom.open(LiveRoom.params().put("isFollow", "1")).get();
        // Waits until the status request has finished and its answer is applied before reading the
        // label.
        LiveRoom.idleHttp();
        assertEquals("关注", text(room, R.id.id_follow_button));
        View follow = room.findViewById(R.id.id_follow_button);
        follow.performClick();
        idleUntil("the follow", () -> "已关注".equals(text(room, R.id.id_follow_button)));
        assertTrue(AppServer.isFollowing(USER, HOST));

        AppServer.reset();
        // reset cleared the follow; tapping the already followed button must send no new follow,
        // so once HTTP is idle the server still has none.
        follow.performClick();
        LiveRoom.idleHttp();
        assertFalse(AppServer.isFollowing(USER, HOST));
    }

    @Test
    public void chatRoomShowsMessagesAndMembers() throws Exception {
        LivePlayerActivity room = LiveRoom.open(LiveRoom.params()).get();
        idleUntil("the audience", () -> "2人".equals(text(room, R.id.id_audiences_number)));
        // After the join, the only row is USER's entry announcement, named by userName.
        assertEquals(List.of("Anna进入了直播室"), rows(room));

        TextView input = room.findViewById(R.id.id_input);
        input.setText("hello");
        room.findViewById(R.id.id_send_msg).performClick();
        idle();
        assertEquals(List.of("Anna进入了直播室", "hello"), rows(room));
        // Sending clears the input and adds the row; the chat server then holds two messages,
        // matching the two rows.
        assertEquals("", input.getText().toString());
        assertEquals(2, EMServer.messages(CHAT_ROOM).size());

        // A member joining and leaving moves the count from 2人 to 3人 and back; a chat message from
        // that member becomes the third row.
        EMServer.join(CHAT_ROOM, "m2");
        idleUntil("a joined member", () -> "3人".equals(text(room, R.id.id_audiences_number)));
        EMServer.sendText(CHAT_ROOM, "m2", "hi", "msgType", "chat", "userName", "Carl", "userStar", "3");
        idle();
        assertEquals("hi", rows(room).get(2));
        EMServer.leave(CHAT_ROOM, "m2");
        idleUntil("a member leaving", () -> "2人".equals(text(room, R.id.id_audiences_number)));

        // A message in another room USER has joined adds no row, so the count stays 3. It shows
        // instead as one notification carrying its text.
        EMServer.join("chat2", USER);
        EMServer.join("chat2", "m3");
        EMServer.sendText("chat2", "m3", "psst", "msgType", "chat", "userName", "Dan", "userStar", "1");
        idle();
        assertEquals(3, rows(room).size());
        NotificationManager notes = (NotificationManager) room.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notes).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("psst", shadowOf(shown.get(0)).getContentText().toString());
    }

    @Test
    public void losingTheRoomToastsAndCloses() throws Exception {
        ActivityController<LivePlayerActivity> controller = LiveRoom.open(LiveRoom.params());
        // Paused and resumed twice before the chat room is destroyed; the toast count below
        // expects exactly one more toast.
        LivePlayerActivity room = controller.pause().resume().pause().resume().get();
        int toasts = ShadowToast.shownToastCount();
        EMServer.destroy(CHAT_ROOM);
        idle();
        assertEquals("told once however often the room resumed", toasts + 1, ShadowToast.shownToastCount());
        assertEquals("直播结束，谢谢！", ShadowToast.getTextOfLatestToast());
        assertTrue(room.isFinishing());

        // After EMClient.reset the room cannot join the chat room: it toasts the join failure,
        // finishes, and the count of players made stays the same.
        EMClient.reset();
        int players = BDCloudMediaPlayer.created().size();
        LivePlayerActivity unjoined = LiveRoom.open(LiveRoom.params()).get();
        assertEquals(unjoined.getString(R.string.string_join_chatroom_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(unjoined.isFinishing());
        assertEquals(players, BDCloudMediaPlayer.created().size());
    }

    @Test
    public void keyboardSwitchesBarsAndLeavingStopsAll() throws Exception {
        ActivityController<LivePlayerActivity> controller = LiveRoom.open(LiveRoom.params());
        LivePlayerActivity room = controller.get();
        View actions = room.findViewById(R.id.id_actions);
        View sendBar = room.findViewById(R.id.id_send_container);
        // The keyboard takes the bottom of the window's visible frame, as the keyboard listener sees it.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = room.getWindow().getDecorView().getHeight();
        // Halving the display height hides the action bar and shows the send bar; the full height
        // switches them back.
        display.setHeight(height / 2);
        room.getWindow().getDecorView().requestLayout();
        LiveRoom.idle();
        assertEquals(View.GONE, actions.getVisibility());
        assertEquals(View.VISIBLE, sendBar.getVisibility());
        display.setHeight(height);
        room.getWindow().getDecorView().requestLayout();
        LiveRoom.idle();
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(View.GONE, sendBar.getVisibility());

        room.findViewById(R.id.id_close).performClick();
        assertTrue(room.isFinishing());
        // Taken before destroy so its state can be read once the lifecycle ends: released, with
        // USER no longer a member of the chat room.
        BDCloudMediaPlayer player = newestPlayer();
        controller.pause().stop().destroy();
        assertEquals(BDCloudMediaPlayer.State.RELEASED, player.getState());
        assertFalse(EMServer.members(CHAT_ROOM).contains(USER));
    }
}
