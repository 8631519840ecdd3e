/*
 * Opens a live-player room against fresh servers and exercises its share panel: showing and hiding
 * it, tapping a platform, which starts a share intent for result, and answering that intent with
 * cancel, failure or success. share() opens the panel, taps a platform, checks that the panel
 * closes and the request code is right, then feeds resultCode back to the room. Only a successful
 * answer makes the room report a share, which the test confirms by polling AppServer.shareCount.
 */
package com.ralvero.components.share;

import static com.ralvero.livePlayer.LiveRoom.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralvero.Constants;
import com.ralvero.R;
import com.ralvero.livePlayer.LivePlayerActivity;
import com.ralvero.livePlayer.LiveRoom;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ShareComponentTest {
    private LivePlayerActivity room;

    @Before
    public void openRoom() throws Exception {
        LiveRoom.freshServers();
        room = LiveRoom.open(LiveRoom.params()).get();
    }

    @Test
    public void shareButtonShowsThePanelAndHideButtonHidesIt() {
        View panel = room.findViewById(R.id.id_share_layout);
        // The panel starts hidden; the share button shows it and the hide button hides it again.
        assertEquals(View.GONE, panel.getVisibility());
        room.findViewById(R.id.id_share).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        room.findViewById(R.id.id_hidden_share_layout).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Hiding the panel starts no share activity.
        assertNull(shadowOf(room).getNextStartedActivityForResult());

        // Built without a panel, the component shares from a panel of its own.
        ShareParams params = new ShareParams();
        params.setLiveUrl(Constants.livePlayUrl + "stream1");
        // Built from a live URL alone, the component's own QQ button still starts a share, tagged
        // with platform "QQ".
        new ShareComponent(room, params).findViewById(R.id.id_qq).performClick();
        assertEquals("QQ", shadowOf(room).getNextStartedActivityForResult().intent.getStringExtra(ShareAction.EXTRA_PLATFORM));
    }

    @Test
    public void platformAnswersGiveToastsAndOnlySuccessIsCounted() {
        // A cancelled share and a failed one each give a different toast, and neither logs a
        // statistics request.
        share(R.id.id_qq, Activity.RESULT_CANCELED);
        assertEquals("谢谢！", ShadowToast.getTextOfLatestToast());
        share(R.id.id_weibo, Activity.RESULT_FIRST_USER);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
        // shareStatistics logs its URL before sending: neither answer above started a request
        assertTrue(ShadowLog.getLogsForTag("ShareComponent").isEmpty());

        // A successful share is a plain ACTION_SEND whose text ends with the live URL, and it also
        // updates the statistics.
        Intent sent = share(R.id.id_weixin, Activity.RESULT_OK);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("WEIXIN", sent.getStringExtra(ShareAction.EXTRA_PLATFORM));
        assertEquals("直播分享", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constants.livePlayUrl + "stream1"));
        assertEquals("谢谢您的分享", ShadowToast.getTextOfLatestToast());
        // LivePlayerActivity never sets the live and user ids, so the request carries them as "null"
        idleUntil("the share statistics", () -> AppServer.shareCount("null", "null") == 1);
    }

    /** Opens the panel, taps a platform, and answers the started share intent with resultCode. */
    private Intent share(int platform, int resultCode) {
        View panel = room.findViewById(R.id.id_share_layout);
        room.findViewById(R.id.id_share).performClick();
        room.findViewById(platform).performClick();
        // Tapping a platform closes the panel before the share activity answers.
        assertEquals(View.GONE, panel.getVisibility());
        IntentForResult started = shadowOf(room).getNextStartedActivityForResult();
        // Every platform uses the same share request code, so the result comes back by that code
        // rather than by platform.
        assertEquals(UMShareAPI.REQUEST_CODE_SHARE, started.requestCode);
        shadowOf(room).receiveResult(started.intent, resultCode, new Intent());
        return started.intent;
    }
}
