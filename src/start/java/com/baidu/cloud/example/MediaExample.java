package com.baidu.cloud.example;

import com.baidu.cloud.bdrtmpsession.BDRtmpSessionBasic;
import com.baidu.cloud.bdrtmpsession.BDRtmpSessionBasic.UserRole;
import com.baidu.cloud.bdrtmpsession.OnSessionEventListener;
import com.baidu.cloud.soundtouch.SoundTouch;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media library's short example (README): a host calls a guest through the stand-in signalling
 * server and both print what their listeners hear; then a tone goes through SoundTouch at tempo 1.5.
 * The SDK logs through android.util, so it runs in a Robolectric sandbox; its name keeps it out of
 * plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
	/**
	 * Each latch waits for two events: host and guest each report that the conversation started
	 * and ended.
	 */
	final CountDownLatch started = new CountDownLatch(2), ended = new CountDownLatch(2);

	BDRtmpSessionBasic session(String name, UserRole role, String url) {
		BDRtmpSessionBasic s = new BDRtmpSessionBasic(role);
		s.setUserId(name);
		s.setStreamingURL(url);
		s.setEventListener(new OnSessionEventListener() {
			public void onError(int code) { say("error " + code); }
			public void onSessionConnected() { say("connected"); }
			public void onConversationRequest(String stream, String user) {
				say("call from " + user + " at " + stream + ", accepting");
				// The guest accepts any incoming call, which starts the conversation on both
				// sides.
				s.startConversation(stream, user);
			}
			public void onConversationStarted(String user) { say("talking with " + user); started.countDown(); }
			public void onConversationEnded(String user) { say("ended with " + user); ended.countDown(); }
			public void onConversationFailed(String user, FailureReason r) { say("failed with " + user + ": " + r); }
			void say(String what) { System.out.println(name + " hears: " + what); }
		});
		s.createStream();
		return s;
	}

	@Test
	public void run() throws Exception {
		BDRtmpSessionBasic host = session("anna", UserRole.Host, "rtmp://127.0.0.1/live/anna");
		BDRtmpSessionBasic guest = session("ben", UserRole.Guest, "rtmp://127.0.0.1/live/ben");
		host.startConversation("rtmp://127.0.0.1/live/ben", "ben");
		// Both waits time out after 5 s without failing the run. The printed lines show how far it
		// got.
		started.await(5, TimeUnit.SECONDS);
		host.stopConversation("rtmp://127.0.0.1/live/ben", "ben");
		ended.await(5, TimeUnit.SECONDS);
		host.destroyStream();
		guest.destroyStream();

		int rate = 44100;
		byte[] tone = new byte[rate * 2];   // one second, 16-bit little-endian mono
		for (int i = 0; i < rate; i++) {
			// A 440 Hz sine at amplitude 10000, well inside the 16-bit limit of 32767.
			short v = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / rate));
			// Low byte first, then the high byte: little-endian order.
			tone[2 * i] = (byte) v;
			tone[2 * i + 1] = (byte) (v >> 8);
		}
		SoundTouch st = new SoundTouch(1, rate, 2, 1.5f, 0, 1.0f);
		st.putBytes(tone);
		// finish flushes the samples still held inside, so the loop below collects all of the
		// output.
		st.finish();
		byte[] buf = new byte[8192];
		int out = 0;
		for (int n; (n = st.getBytes(buf)) > 0; ) out += n;
		st.close();
		// out counts bytes, hence the / 2. At tempo 1.5 about 44100 / 1.5 = 29400 samples should
		// come out.
		System.out.println("SoundTouch at tempo 1.5: " + rate + " samples in, " + out / 2 + " samples out");
	}
}
