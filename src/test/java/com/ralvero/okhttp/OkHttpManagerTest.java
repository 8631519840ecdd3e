/*
 * Checks which LoadCallback hooks OkHttpManager reaches, and in what order, for a good answer, a
 * 404, a refused connection and a file download. The requests go to the app server on Constants'
 * address. Recorder queues the name of each hook it reaches from the HTTP threads. Each test takes
 * them in order with next, which waits up to ten seconds.
 */
package com.ralvero.okhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;
import com.ralvero.Constants;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {

    /** A LoadCallback as the program writes them, noting each hook it reaches. */
    static class Recorder extends LoadCallback<String> {
        /**
         * Filled on the callback threads and drained on the test thread, hence a blocking queue.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void onResponse(Response response) {
            events.add("response");
        }

        @Override
        protected void onSuccess(Call call, Response response, String data) {
            // Each override calls the base hook first, so its own handling still runs before the
            // event is noted.
            super.onSuccess(call, response, data);
            events.add("success " + data);
        }

        @Override
        protected void onError(Call call, int code, Exception e) {
            super.onError(call, code, e);
            events.add("error " + code);
        }

        @Override
        protected void onFailure(Call call, IOException e) {
            super.onFailure(call, e);
            events.add(e);
        }

        Object next() throws InterruptedException {
            Object event = events.poll(10, TimeUnit.SECONDS);
            // A null from poll means ten seconds passed with no hook reached.
            if (event == null) throw new AssertionError("no callback");
            return event;
        }
    }

    @BeforeClass
    public static void startServer() {
        AppServer.start();
    }

    @Test
    public void answerReachesOnResponseThenOnSuccessWithBody() throws Exception {
        AppServer.follow("room-ok", "viewer-ok", "host-ok");
        Recorder cb = new Recorder();
        // The follow above names host-ok as room-ok's host, so the status answer carries "1";
        // onResponse fires first, then onSuccess with the raw body.
        OkHttpManager.getInstance().getRequest(Constants.getAuchorFollowUrl + "lid=room-ok&uid=viewer-ok", cb);
        assertEquals("response", cb.next());
        assertEquals("success {\"status\":\"ok\",\"data\":{\"status\":\"1\"}}", cb.next());
    }

    @Test
    public void notFoundReachesOnErrorWithStatusCode() throws Exception {
        Recorder get = new Recorder();
        // The server has no such path and answers 404: a GET reaches onResponse before onError.
        OkHttpManager.getInstance().getRequest(Constants.getGiftUrl + "/none", get);
        assertEquals("response", get.next());
        assertEquals("error 404", get.next());

        Recorder download = new Recorder();
        // A failed download reaches only onError, with no onResponse and nothing after it.
        OkHttpManager.getInstance().asynDownloadFile(AppServer.imageUrl("none.png"), null, download);
        assertEquals("error 404", download.next());
        assertTrue(download.events.isEmpty());
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        int port;
        // Binds port 0 for a free port and closes it at once, so nothing listens there and the
        // connection is refused; only onFailure fires.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Recorder cb = new Recorder();
        OkHttpManager.getInstance().getRequest("http://127.0.0.1:" + port + "/gift/list?uid=1", cb);
        assertTrue(cb.next() instanceof IOException);
        assertTrue(cb.events.isEmpty());
    }

    @Test
    public void downloadHandsImageBytesToOnResponse() throws Exception {
        BlockingQueue<byte[]> bytes = new LinkedBlockingQueue<>();
        OkHttpManager.getInstance().asynDownloadFile(AppServer.imageUrl("avatar.png"), null, new Recorder() {
            @Override
            protected void onResponse(Response response) {
                try {
                    // The download hands the response to onResponse, which reads the body. The
                    // bytes must equal the PNG under stubs/appserver/img, read relative to the
                    // working directory.
                    bytes.add(response.body().bytes());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        });
        byte[] png = bytes.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(Files.readAllBytes(new File("stubs/appserver/img/avatar.png").toPath()), png);
    }
}
