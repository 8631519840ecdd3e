/*
 * Starts MainActivity under Robolectric and calls the app's native modules the way JS does,
 * through the React context's callNativeModule, then checks results, callbacks, rejections,
 * emitted events, started intents, toasts and video lists read from MediaStore. call() and await()
 * keep idling the main looper while waiting on a call's future, so work the module posts to the
 * main thread can run; callback() adds a JS callback as the last argument and waits for its first
 * argument, and rejection() turns a rejected call into its message. MediaStore is faked by a
 * content provider registered for the media authority, which serves given rows and records each
 * cursor so the test can check that all were closed.
 */
package com.ralvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.ralvero.custom.CommunicationInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The native modules as JS reaches them through the React Native host, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest {
    /**
     * Kept in nanoseconds to compare directly against System.nanoTime deadlines.
     */
    private static final long TIMEOUT = TimeUnit.SECONDS.toNanos(10);
    private MainActivity activity;
    private ReactApplicationContext js;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume; the React context is the
        // one the activity's host made during that start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = activity.getCurrentReactContext();
    }

    /** JS's call; the main thread keeps running meanwhile. Throws what the call failed with. */
    private Object call(String module, String method, Object... args) throws Throwable {
        return await(js.callNativeModule(module, method, args));
    }

    /** Waits for the future while the main thread keeps running. Throws what it failed with. */
    private static Object await(CompletableFuture<Object> result) throws Throwable {
        long deadline = System.nanoTime() + TIMEOUT;
        // Idling the looper runs the tasks posted so far; the deadline check fails with "no
        // answer" after 10 s, and yield gives the module's pool threads time to finish.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", System.nanoTime() < deadline);
            Thread.yield();
        }
        try {
            return result.get();
        } catch (ExecutionException e) {
            // Rethrowing the cause lets tests catch the module's own exception type, such as
            // JSApplicationIllegalArgumentException or ReactContext.Rejection.
            throw e.getCause();
        }
    }

    /** What the method's last argument, a JS callback, is called with. */
    private Object callback(String module, String method, Object... args) throws Throwable {
        CompletableFuture<Object> got = new CompletableFuture<>();
        // One extra slot for the callback, which completes the future with only the first value it
        // is given.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = (Callback) a -> got.complete(a[0]);
        // Waits for the call itself to return before waiting for the callback.
        call(module, method, all);
        return await(got);
    }

    private String rejection(String module, String method, Object... args) throws Throwable {
        try {
            call(module, method, args);
        } catch (ReactContext.Rejection e) {
            return e.getMessage();
        }
        // Reached only when the call resolved, which counts as a failure here.
        throw new AssertionError("not rejected");
    }

    @Test
    public void appStartsWithTheModulesOfMyPackage() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.ralvero");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Compared as a list, so the registration order is checked as well as the names.
        assertEquals(Arrays.asList("MyModule", "MyPayment", "MyPush", "MyUtils", "ShareModule",
                "CommunicationInterface", "VersionModule"), js.getNativeModuleNames());
        MainApplication app = (MainApplication) activity.getApplication();
        // Index 5 of the package's interfaces is the same instance the bridge registered as
        // CommunicationInterface.
        assertSame(js.getNativeModule("CommunicationInterface"), app.getMyPackage().getInterface(5));
    }

    @Test
    public void sendFromNativeEmitsEventNameAfterItsWait() throws Throwable {
        long begin = System.nanoTime();
        call("MyModule", "sendFromNative");
        // The call returns before anything is emitted; the event comes later, waited for up to
        // 10000 ms, and at least 2.9 s after the call began.
        assertTrue(js.getEmittedEvents().isEmpty());
        ReactContext.Event event = js.awaitEvent("EventName", 10000);
        assertTrue(event.data() instanceof WritableMap);
        assertTrue(System.nanoTime() - begin >= TimeUnit.MILLISECONDS.toNanos(2900));
    }

    @Test
    public void communicationInterfaceToastsAndSendsParams() throws Throwable {
        // HandleMessage shows its argument as a toast; sendMessage on the same instance emits a
        // "params" event carrying its text.
        call("CommunicationInterface", "HandleMessage", "hello from js");
        assertEquals("hello from js", ShadowToast.getTextOfLatestToast());
        MainApplication app = (MainApplication) activity.getApplication();
        ((CommunicationInterface) app.getMyPackage().getInterface(5)).sendMessage("to js");
        assertEquals(Arrays.asList(new ReactContext.Event("params", "to js")), js.getEmittedEvents());
    }

    @Test
    public void intentMethodsOpenTheNamedScreen() throws Throwable {
        // The first argument names the activity class to start, and the JSON text travels
        // unchanged as the "params" extra.
        call("MyModule", "intentActivityWithParams", "com.ralvero.MainActivity", "{\"roomId\":7}");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"roomId\":7}", opened.getStringExtra("params"));
        // intentChatActivity passes its second argument as the "userId" extra instead.
        call("MyModule", "intentChatActivity", "android.app.Activity", "user42");
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("user42", opened.getStringExtra("userId"));
        try {
            // An unknown class name throws with the name in the message and starts nothing.
            call("MyModule", "intentActivityWithParams", "com.ralvero.NoSuchScreen", "{}");
            fail();
        } catch (JSApplicationIllegalArgumentException e) {
            assertTrue(e.getMessage().contains("com.ralvero.NoSuchScreen"));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the screen for result, answers it (unless resultCode is null), returns [success, error] args. */
    private Object[] openForResult(String screen, Integer resultCode, Intent data) throws Throwable {
        // The success callback fills slot 0 and the error callback slot 1, so a caller can tell
        // which one fired.
        CompletableFuture<Object[]> got = new CompletableFuture<>();
        // The request code goes in as 3.0 because JS numbers arrive as doubles; the started
        // activity sees it as 3.
        CompletableFuture<Object> done = js.callNativeModule("MyModule", "intentActivityForResult",
                screen, "{\"q\":1}", 3.0, (Callback) a -> got.complete(new Object[]{a[0], null}),
                (Callback) a -> got.complete(new Object[]{null, a[0]}));
        // A null resultCode is used for a screen that cannot be started: there is nothing to
        // answer, and the error callback is expected instead.
        if (resultCode != null) {
            long deadline = System.nanoTime() + TIMEOUT;
            ShadowActivity.IntentForResult opened;
            // Polls until the module has started the screen for result, failing after TIMEOUT.
            while ((opened = shadowOf(activity).getNextStartedActivityForResult()) == null) {
                assertTrue(System.nanoTime() < deadline);
                Thread.yield();
            }
            assertEquals(3, opened.requestCode);
            assertEquals("{\"q\":1}", opened.intent.getStringExtra("params"));
            // the wait for the answer leaves JS's other calls free
            assertEquals("no implemented", rejection("MyUtils", "getVideoSrc"));
            // Delivering the result back to the activity is what triggers the module's success
            // callback.
            shadowOf(activity).receiveResult(opened.intent, resultCode, data);
        }
        Object[] args = got.get(10, TimeUnit.SECONDS);
        try {
            // The call's own future either completes or fails with
            // JSApplicationIllegalArgumentException, and in the failing case the error callback
            // must already have fired.
            done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof JSApplicationIllegalArgumentException);
            assertNotNull(args[1]);
        }
        return args;
    }

    @Test
    public void intentActivityForResultAnswersThroughItsCallbacks() throws Throwable {
        // The queue is a static field of MainActivity, so it is emptied before the three rounds.
        MainActivity.blockingQueue.clear();
        // RESULT_OK passes the "result" extra to the success callback, RESULT_CANCELED passes "",
        // and an unknown screen reports its class name through the error callback.
        assertEquals("picked",
                openForResult("android.app.Activity", Activity.RESULT_OK, new Intent().putExtra("result", "picked"))[0]);
        assertEquals("", openForResult("android.app.Activity", Activity.RESULT_CANCELED, null)[0]);
        Object[] failed = openForResult("com.ralvero.NoSuchScreen", null, null);
        assertNull(failed[0]);
        assertTrue(failed[1].toString().contains("com.ralvero.NoSuchScreen"));
    }

    @Test
    public void chatLoginAndLogoutAnswerJs() throws Throwable {
        // An empty password makes the chat login answer "fail"; loginEase resolves or rejects with
        // the same text it shows as a toast.
        assertEquals("success", callback("MyModule", "loginHXChatRoom", "anna", "secret"));
        assertEquals("success", callback("MyModule", "loginOutHXChatRoom"));
        assertEquals("fail", callback("MyModule", "loginHXChatRoom", "anna", ""));
        assertEquals("login success", call("MyUtils", "loginEase", "anna", "secret"));
        assertEquals("login success", ShadowToast.getTextOfLatestToast());
        assertEquals("login failed", rejection("MyUtils", "loginEase", "anna", ""));
        assertEquals("login failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every cursor the fake provider hands out, so the video test can check that the modules
     * closed each one.
     */
    private final List<Cursor> cursors = new ArrayList<>();

    /** MediaStore's video rows (_ID, DATA, DURATION) and thumbnail rows by video id, or no cursor. */
    private void mediaStore(Object[][] videos, Object[][] thumbs) {
        // Registered under the authority MediaStore's URIs use; the second call in the video test
        // takes over, so later queries get null.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                if (videos == null) {
                    return null;
                }
                MatrixCursor cursor = new MatrixCursor(columns);
                cursors.add(cursor);
                // Video rows come back in the given order; a thumbnail query must select by
                // "video_id=<id>", matched against column 1, so each video sees only its own
                // thumbnail rows.
                if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                    Arrays.stream(videos).forEach(cursor::addRow);
                } else {
                    assertEquals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, uri);
                    Arrays.stream(thumbs).filter(t -> selection.equals("video_id=" + t[1])).forEach(cursor::addRow);
                }
                return cursor;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    @Test
    public void videoListsComeFromMediaStore() throws Throwable {
        // A real three-byte file, so the first video's stored thumbnail exists on disk.
        File thumb = new File(activity.getCacheDir(), "thumb1.jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(new byte[]{1, 2, 3});
        }
        String camera = "/storage/emulated/0/DCIM/Camera/";
        String withThumb = camera + "VID_20180101_120000.mp4";
        String noThumb = camera + "VID_20180102_120000.mp4";
        // Only the second video gets a frame, so a thumbnail can be made for it and not for the
        // others.
        ShadowMediaMetadataRetriever.addFrame(noThumb, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Five videos: 1 has a stored thumbnail, 2 has none but a frame, 3 has an awkward name and
        // nothing else, 4 has a thumbnail row whose file is missing, and 5 has neither thumbnail
        // nor frame.
        mediaStore(new Object[][]{
                {1, withThumb, 1000},
                {2, noThumb, 2000},
                {3, camera + "it's #3.mp4", 3000},
                {4, camera + "lost_thumb.mp4", 4000},
                {5, camera + "no_frame.mp4", 5000}},
                new Object[][]{{thumb.getPath(), 1}, {camera + ".thumbnails/missing.jpg", 4}});

        JSONArray list = new JSONArray((String) call("MyUtils", "getVideoList"));
        // MyUtils keeps only videos 1 and 2: the stored thumbnail is reported as is, and the made
        // one is written under the external storage "ralvero" folder.
        assertEquals(2, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals(withThumb, first.getString("path"));
        assertEquals(thumb.getPath(), first.getString("thumbPath"));
        assertEquals(1000, first.getInt("duration"));
        JSONObject made = list.getJSONObject(1);
        assertEquals(noThumb, made.getString("path"));
        File madeThumb = new File(made.getString("thumbPath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ralvero"), madeThumb.getParentFile());
        assertTrue(madeThumb.length() > 0);
        assertEquals(2000, made.getInt("duration"));

        JSONArray all = new JSONArray((String) call("MyModule", "getVideoList"));
        // MyModule lists all five videos and leaves thumbPath out when none is stored, without
        // making one from a frame.
        assertEquals(5, all.length());
        assertEquals(thumb.getPath(), all.getJSONObject(0).getString("thumbPath"));
        assertFalse(all.getJSONObject(1).has("thumbPath"));
        assertEquals(3000, all.getJSONObject(2).getInt("duration"));

        // customModule's older copies list the same store
        List<Object> older = new ArrayList<>();
        // Collects resolved values and rejection messages in call order: the MyUtils result first,
        // then the MyModule result.
        Promise keep = new Promise() {
            @Override public void resolve(Object value) { older.add(value); }
            @Override public void reject(String message) { older.add(message); }
        };
        new com.ralvero.customModule.MyUtils(js).getVideoList(keep);
        new com.ralvero.customModule.MyModule(js).getVideoList(keep);
        assertEquals(2, new JSONArray((String) older.get(0)).length());
        assertEquals(5, new JSONArray((String) older.get(1)).length());
        // Checked after all four listings, so it covers every query both module versions made.
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }

        // With null cursors, MyUtils rejects with "no video" while MyModule resolves an empty JSON
        // array.
        mediaStore(null, null);
        assertEquals("no video", rejection("MyUtils", "getVideoList"));
        assertEquals("[]", call("MyModule", "getVideoList"));
    }
}
