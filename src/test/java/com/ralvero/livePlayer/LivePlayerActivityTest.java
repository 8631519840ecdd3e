package com.ralvero.livePlayer;

import static com.ralvero.livePlayer.LiveRoom.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.hyphenate.chat.EMServer;
import com.ralvero.Constants;
import com.ralvero.R;
import com.ralvero.widgets.RoundImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {

    @Before
    public void servers() {
        LiveRoom.freshServers();
    }

    @Test
    public void opensFromItsParams() throws Exception {
        LivePlayerActivity room = LiveRoom.open(LiveRoom.params()).get();

        assertEquals("Bob", ((TextView) room.findViewById(R.id.id_anchor_name)).getText().toString());
        assertEquals("魅力值: 520", ((TextView) room.findViewById(R.id.id_charm_value)).getText().toString());
        assertEquals(LiveRoom.HOST, ((TextView) room.findViewById(R.id.id_value)).getText().toString());
        RoundImageView avatar = room.findViewById(R.id.id_anchor_image);
        idleUntil("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
        assertTrue(EMServer.members(LiveRoom.CHAT_ROOM).contains(LiveRoom.USER));

        List<BDCloudMediaPlayer> players = BDCloudMediaPlayer.created();
        BDCloudMediaPlayer player = players.get(players.size() - 1);
        assertEquals(Constants.livePlayUrl + "stream1", player.getDataSource());
        assertTrue(player.isPlaying());
    }
}
