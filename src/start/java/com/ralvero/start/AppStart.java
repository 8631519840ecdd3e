/*
 * Runs the app inside one Robolectric test method. run starts the server, logs in and opens the
 * live room, storing its controller and activity in fields that act, show and the view helpers all
 * read, so run must set them first. Each action goes through act, which taps views with click and
 * then waits with idleUntil until the room reflects an answer or ten seconds pass. show then
 * prints the room's texts, gift cells, player and latest toast.
 */
package com.ralvero.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.ralvero.MainActivity;
import com.ralvero.R;
import com.ralvero.chat.ChatMessageList;
import com.ralvero.livePlayer.LivePlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/**
 * The app's start (README "Start the app"), the host's part only: starts the app server stand-in,
 * launches MainActivity, does what the JS app does through the React Native host stand-in (chat login,
 * then the live room), starts the room as Android would, and acts in it through its own views from
 * -Dactions, printing what the room shows after each. Its name keeps it out of plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * One user id serves as the balance owner, the chat login and the userId in the room
     * parameters.
     */
    private static final String USER = "u100";
    private ActivityController<LivePlayerActivity> controller;
    private LivePlayerActivity room;

    @Test
    public void run() throws Exception {
        AppServer.start();
        // The starting balance comes from -Dbalance and is 100 when that is unset.
        AppServer.setBalance(USER, Long.getLong("balance", 100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext js = main.getCurrentReactContext();
        CompletableFuture<Object> login = new CompletableFuture<>();
        // The callback completes the future with its first argument; await pumps the looper until
        // that happens, since the answer may arrive on another thread.
        await(js.callNativeModule("MyModule", "loginHXChatRoom", USER, "secret", (Callback) a -> login.complete(a[0])));
        System.out.println("MyModule.loginHXChatRoom -> " + await(login));
        String image = AppServer.imageUrl("avatar.png");
        JSONObject params = new JSONObject().put("userId", USER).put("userName", "Anna").put("userStar", "3")
                .put("userHeadImage", image).put("liveRoomId", "live1").put("chatRoomId", "chat1").put("stream", "stream1")
                .put("hostId", "h200").put("hostCharm", "520").put("hostImage", image).put("hostName", "Bob")
                .put("liveTitle", "Evening live").put("playUrl", "").put("isFollow", "0");
        // Under Robolectric, starting an activity only records the intent; the next line picks
        // that intent up and the room is built from it.
        await(js.callNativeModule("MyModule", "intentActivityWithParams", "com.ralvero.livePlayer.LivePlayerActivity", params.toString()));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup drives create, start and resume, so the room's views exist when the wait below
        // begins.
        controller = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
        room = controller.get();
        // Waits for three signs that loading has finished: a player has been created, the audience
        // text carries its trailing suffix, and the host's avatar holds a BitmapDrawable.
        idleUntil(() -> player() != null && text(R.id.id_audiences_number).endsWith("人")
                && room.<ImageView>findViewById(R.id.id_anchor_image).getDrawable() instanceof BitmapDrawable);
        show("open " + intent.getComponent().getClassName());
        // Actions are comma-separated, each written as name:argument. The default list runs one of
        // each kind, and the loop stops once close has destroyed the room.
        for (String action : System.getProperty("actions", "say:hello,follow,gift,pick:1,send,share:weixin,close").split(",")) {
            if (room.isDestroyed()) break;
            act(action.trim().split(":"));
            show(action.trim());
        }
    }

    private void act(String[] a) {
        // The toast count is snapshotted before the action; toasted turns true once any new toast
        // appears, and the follow, send and share waits accept that as an answer.
        int toasts = ShadowToast.shownToastCount();
        BooleanSupplier toasted = () -> ShadowToast.shownToastCount() > toasts;
        switch (a[0]) {
            case "say" -> {
                // Rows are counted before sending, so the wait ends when the sent line adds a row;
                // say with no text sends an empty input.
                int rows = chat().getCount();
                room.<TextView>findViewById(R.id.id_input).setText(a.length > 1 ? a[1] : "");
                if (click(R.id.id_send_msg)) idleUntil(() -> chat().getCount() > rows);
            }
            case "follow" -> { if (click(R.id.id_follow_button)) idleUntil(() -> text(R.id.id_follow_button).equals("已关注") || toasted.getAsBoolean()); }
            case "gift" -> {
                // The gift answer installs a new adapter; the wait also requires every cell to be
                // laid out, so that show can read each one.
                ListAdapter before = grid().getAdapter();
                if (click(R.id.id_present)) idleUntil(() -> grid().getAdapter() != before && grid().getChildCount() == grid().getCount());
            }
            // pick is 1-based: pick:1 clicks child 0 as position 0 with id 0. It needs a number
            // argument.
            case "pick" -> { int n = Integer.parseInt(a[1]) - 1; grid().performItemClick(grid().getChildAt(n), n, n); idle(); }
            case "send" -> { if (click(R.id.id_send_gift_button)) idleUntil(toasted); }
            case "share" -> { // share:<weixin|wx_friend|qq|qq_zone|weibo>[:ok|cancel|error]
                String answer = a.length > 2 ? a[2] : "ok";
                // The platform button's id is looked up by name, so share:qq looks for id_qq. The
                // share panel has to open before that button can be tapped.
                if (!click(R.id.id_share) || !click(room.getResources().getIdentifier("id_" + a[1], "id", room.getPackageName()))) return;
                // The platform was started for a result, so its intent is taken from the shadow
                // instead of being launched.
                IntentForResult sent = shadowOf(room).getNextStartedActivityForResult();
                System.out.println("  " + sent.intent.getStringExtra("com.umeng.socialize.PLATFORM") + " gets \""
                        + sent.intent.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' ') + "\", answers " + answer);
                // ok maps to RESULT_OK, cancel to RESULT_CANCELED and any other word to
                // RESULT_FIRST_USER, always with no data intent.
                shadowOf(room).receiveResult(sent.intent, answer.equals("ok") ? Activity.RESULT_OK
                        : answer.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_FIRST_USER, null);
                idleUntil(toasted);
            }
            // Robolectric does not run the lifecycle after finish, so when the tap makes the room
            // finish, the controller drives pause, stop and destroy itself.
            case "close" -> { if (click(R.id.id_close) && room.isFinishing()) controller.pause().stop().destroy(); } // as Android does
            // An unknown action is only reported; run still prints the room after it.
            default -> System.out.println("  unknown action " + String.join(":", a));
        }
    }

    private void show(String step) {
        List<String> chat = new ArrayList<>();
        // Each chat row is rendered afresh with no convertView and read as text, so every loaded
        // row is printed whether or not it is on screen.
        for (int i = 0; i < chat().getCount(); i++) chat.add(texts(chat().getAdapter().getView(i, null, chat())));
        List<String> gifts = new ArrayList<>();
        ViewGroup giftRows = room.findViewById(R.id.ll_gift_parent);
        for (int i = 0; i < giftRows.getChildCount(); i++) gifts.add(texts(giftRows.getChildAt(i)));
        System.out.println("== " + step + (room.isDestroyed() ? " (room closed)" : ""));
        System.out.println("  host " + text(R.id.id_anchor_name) + " (" + text(R.id.id_value) + ") · " + text(R.id.id_charm_value)
                + " · audience " + text(R.id.id_audiences_number) + " · follow button: " + text(R.id.id_follow_button));
        String cells = "";
        for (int i = 0; i < grid().getChildCount(); i++) {
            View cell = grid().getChildAt(i);
            // A cell counts as picked when its background was created from the checked gift
            // drawable.
            boolean picked = shadowOf(cell.getBackground()).getCreatedFromResId() == R.drawable.bg_live_gift_checked;
            cells += picked ? " [" + texts(cell) + "]" : " " + texts(cell);
        }
        // The gift panel line is printed only once the grid has an adapter.
        if (grid().getAdapter() != null) {
            System.out.println("  gift panel " + (room.findViewById(R.id.id_gift_layout).isShown() ? "open" : "closed")
                    + " · " + text(R.id.id_balance) + " · gifts ([picked]):" + cells);
        }
        System.out.println("  chat rows: " + chat + "\n  gift rows: " + gifts + "\n  player: " + player().getDataSource()
                + " " + player().getState() + "\n  latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Several players can be created during a run, so the last one in creation order is taken as
     * the current one; this is null before any exists.
     */
    private BDCloudMediaPlayer player() { return BDCloudMediaPlayer.created().stream().reduce((a, b) -> b).orElse(null); }
    private ListView chat() { return room.<ChatMessageList>findViewById(R.id.id_message_list).getListView(); }
    private GridView grid() { return room.findViewById(R.id.id_gift_list); }
    private String text(int id) { return room.<TextView>findViewById(id).getText().toString(); }

    /** Taps the view; false (and says so) when there is no such view or tapping it does nothing. */
    private boolean click(int id) {
        View view = room.findViewById(id);
        // performClick returns false for a view with no click listener, and that counts as nothing
        // happening.
        boolean acted = view != null && view.performClick();
        if (!acted) System.out.println("  (nothing happens)");
        // Idles even when nothing was tapped, so work posted earlier still runs.
        idle();
        return acted;
    }

    /** The texts in a view, in order, space-separated. */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        // Children are read recursively and empty texts are skipped, so a row holding the
        // TextViews Anna, an empty one and hello reads "Anna hello".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) all.append(all.length() > 0 ? " " : "").append(text);
        }
        return all.toString();
    }

    /**
     * Pumps the main looper until the future completes, then returns its value.
     */
    private static Object await(CompletableFuture<Object> future) { idleUntil(future::isDone); return future.join(); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the room shows the answer (HTTP answers come on other threads). */
    private static void idleUntil(BooleanSupplier answered) {
        // The condition is checked before each idle, and Thread.yield gives other threads a turn
        // to post their answers. After ten seconds the wait prints a note and returns, and the
        // caller carries on without the answer.
        for (long deadline = System.currentTimeMillis() + 10_000; !answered.getAsBoolean(); Thread.yield()) {
            idle();
            if (System.currentTimeMillis() > deadline) {
                System.out.println("  (no answer within 10 s)");
                return;
            }
        }
    }
}
