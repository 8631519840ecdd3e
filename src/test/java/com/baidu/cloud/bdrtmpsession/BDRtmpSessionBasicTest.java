/*
 * Drives pairs of call sessions through connecting, requesting, accepting, denying, cancelling and
 * hanging up, and checks what each side's listener reports; a last test checks
 * BidirectRtmpMessage's decoding and encoding rules directly. session() sets role, user id, URL
 * and listener before createStream and records the session so the @After method destroys it. Ear
 * turns each listener callback into a string on a blocking queue, and hears() waits for one such
 * string. Events arrive asynchronously, so each step waits for the event the previous step should
 * cause before the test acts again.
 */
package com.baidu.cloud.bdrtmpsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.baidu.cloud.bdrtmpsession.BDRtmpSessionBasic.UserRole;
import com.baidu.cloud.rtmpsocket.BidirectRtmpMessage;
import com.baidu.cloud.rtmpsocket.BidirectRtmpMessage.ResponseCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: call signalling between sessions of this process through the native stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BDRtmpSessionBasicTest {
	/**
	 * Listener events quote stream URLs back as they were sent, so expected event strings are
	 * built from these constants.
	 */
	static final String HOST = "rtmp://127.0.0.1/live/host";
	static final String GUEST = "rtmp://127.0.0.1/live/guest";

	/** Records what a session's listener hears (on RtmpSocketJNI's pool threads). */
	static class Ear implements OnSessionEventListener {
		/**
		 * A blocking queue because callbacks run on other threads than the test; each event
		 * becomes one line such as "failed <user> OFFLINE".
		 */
		final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
		public void onError(int code) { heard.add("error " + code); }
		public void onSessionConnected() { heard.add("connected"); }
		public void onConversationRequest(String stream, String user) { heard.add("request " + stream + " " + user); }
		public void onConversationStarted(String user) { heard.add("started " + user); }
		public void onConversationEnded(String user) { heard.add("ended " + user); }
		public void onConversationFailed(String user, FailureReason r) { heard.add("failed " + user + " " + r); }

		/** Waits (up to 5 s) until this event is heard, passing over others. */
		void hears(String event) throws InterruptedException {
			List<String> other = new ArrayList<>();
			// poll returns null once 5 s pass with nothing new, which ends the loop; every
			// non-matching event is removed from the queue and kept only for the failure text, so
			// a later hears() cannot match an event passed over here and expected events must be
			// awaited in the order they come.
			for (String e; (e = heard.poll(5, TimeUnit.SECONDS)) != null; other.add(e)) {
				if (e.equals(event)) return;
			}
			fail("never heard \"" + event + "\", heard " + other);
		}
	}

	private final List<BDRtmpSessionBasic> open = new ArrayList<>();
	private final Ear host = new Ear(), guest = new Ear();

	/**
	 * Configuration must precede createStream; if createStream throws, as it does for an Audience
	 * session, the session is never added to open.
	 */
	private BDRtmpSessionBasic session(UserRole role, String url, String user, Ear ear) {
		BDRtmpSessionBasic s = new BDRtmpSessionBasic(role);
		s.setUserId(user);
		s.setStreamingURL(url);
		s.setEventListener(ear);
		s.createStream();
		open.add(s);
		return s;
	}

	@After
	public void destroy() {
		// Destroys sessions in creation order, including those created inside a test such as the
		// extra guests.
		for (BDRtmpSessionBasic s : open) s.destroyStream();
	}

	@Test
	public void hostCallsGuestWhoAcceptsThenHostKicks() throws Exception {
		BDRtmpSessionBasic h = session(UserRole.Host, HOST, "hana", host);
		BDRtmpSessionBasic g = session(UserRole.Guest, GUEST, "gil", guest);
		// Both sessions must report a connection before a call starts, so each side is already
		// reachable.
		host.hears("connected");
		guest.hears("connected");

		// A host call reaches the guest as a request naming the caller's stream and user; the
		// guest accepts by calling back, after which both sides hear started.
		h.startConversation(GUEST, "gil");
		guest.hears("request " + HOST + " hana");
		g.startConversation(HOST, "hana");
		guest.hears("started hana");
		host.hears("started gil");

		// A hang-up by either side ends the conversation on both listeners.
		h.stopConversation(GUEST, "gil");
		guest.hears("ended hana");
		host.hears("ended gil");
	}

	/** Each round with a fresh guest: the session drops an ended conversation only after telling its listener. */
	@Test
	public void guestCallsAreDeniedCancelledAndEndedByBye() throws Exception {
		BDRtmpSessionBasic h = session(UserRole.Host, HOST, "hana", host);
		BDRtmpSessionBasic g = session(UserRole.Guest, GUEST, "gil", guest);
		// The URL carries port 1935, yet the host still hears the request under GUEST's id, so the
		// port is dropped from the id before matching.
		g.startConversation("rtmp://127.0.0.1:1935/live/host", "hana");   // the port is not part of the id
		host.hears("request " + GUEST + " gil");
		// Stopping a request that has not been accepted reads as a refusal to the caller (failed
		// DENIED) and as an ended conversation to the callee.
		h.stopConversation(GUEST, "gil");
		guest.hears("failed hana DENIED");
		host.hears("ended gil");

		// A caller withdrawing its own pending request gives ended on both sides, not failed.
		Ear ear2 = new Ear();
		BDRtmpSessionBasic g2 = session(UserRole.Guest, "rtmp://127.0.0.1/live/two", "gus", ear2);
		g2.startConversation(HOST, "hana");
		host.hears("request rtmp://127.0.0.1/live/two gus");
		g2.stopConversation(HOST, "hana");
		ear2.hears("ended hana");
		host.hears("ended gus");

		Ear ear3 = new Ear();
		BDRtmpSessionBasic g3 = session(UserRole.Guest, "rtmp://127.0.0.1/live/three", "gia", ear3);
		g3.startConversation(HOST, "hana");
		host.hears("request rtmp://127.0.0.1/live/three gia");
		// The host accepts a pending request the same way a guest does, by calling the requester
		// back.
		h.startConversation("rtmp://127.0.0.1/live/three", "gia");
		ear3.hears("started hana");
		host.hears("started gia");
		// The guest ends an established call, and both listeners hear ended.
		g3.stopConversation(HOST, "hana");
		ear3.hears("ended hana");
		host.hears("ended gia");
	}

	@Test
	public void offlineSelfAudienceAndTakenStreamAreRefused() throws Exception {
		BDRtmpSessionBasic h = session(UserRole.Host, HOST, "hana", host);
		host.hears("connected");
		// A stream no session has registered yields failed OFFLINE; calling one's own stream is
		// refused as DENIED.
		h.startConversation("rtmp://127.0.0.1/live/nobody", "nemo");
		host.hears("failed nemo OFFLINE");
		h.startConversation(HOST, "hana");
		host.hears("failed hana DENIED");
		// A stream URL that is only a prefix of the host's is another user.
		session(UserRole.Guest, "rtmp://127.0.0.1/live/ho", "hoa", new Ear()).startConversation(HOST, "hana");
		// The request reaches the host, so matching is on the whole stream id.
		host.hears("request rtmp://127.0.0.1/live/ho hoa");

		// A second session on an already registered stream reports error -2 to its listener.
		session(UserRole.Guest, "rtmp://127.0.0.1/live/host", "copy", guest);
		guest.hears("error -2");

		BDRtmpSessionBasic audience = new BDRtmpSessionBasic(UserRole.Audience);
		audience.setStreamingURL("rtmp://127.0.0.1/live/audience");
		// createStream throws before the session is recorded, so nothing is left to destroy.
		assertThrows(IllegalStateException.class, audience::createStream);
	}

	@Test
	public void messageDecodeRules() {
		// Parameters are a flat array of key, value pairs.
		BidirectRtmpMessage m = new BidirectRtmpMessage(new String[] {
				"from_id", "u1", "signal_type", "call_res", "code", "DENIED", "from_stream_id", "a/b"});
		assertEquals("call_res", m.getCommandName());
		assertEquals(ResponseCode.DENIED, m.getResponseCode());
		assertEquals("u1", m.getFromUserId());
		assertEquals("a/b", m.getFromStreamId());
		// Missing code decodes as TIMEOUT, an unknown code as OK, and a missing from_stream_id as
		// an empty string.
		assertEquals(ResponseCode.TIMEOUT, new BidirectRtmpMessage(new String[] {"k", "v"}).getResponseCode());
		assertEquals(ResponseCode.OK, new BidirectRtmpMessage(new String[] {"code", "WHAT"}).getResponseCode());
		assertEquals("", new BidirectRtmpMessage(new String[] {"k", "v"}).getFromStreamId());
		// A null array, an empty array and an odd-length array are each rejected in the
		// constructor.
		for (String[] bad : new String[][] {null, {}, {"signal_type"}}) {
			assertThrows(IllegalArgumentException.class, () -> new BidirectRtmpMessage(bad));
		}
		// Encoding strips the port from to_stream_id ("h:1935/live/x" becomes "h/live/x") and adds
		// a version pair.
		String[] out = new BidirectRtmpMessage(BidirectRtmpMessage.MessageType.PING)
				.setToStreamId("h:1935/live/x").getParamsList();
		List<String> pairs = Arrays.asList(out);
		// Each value sits right after its key, hence index plus one.
		assertEquals("h/live/x", out[pairs.indexOf("to_stream_id") + 1]);
		assertEquals("LCS/1.0", out[pairs.indexOf("version") + 1]);
	}
}
