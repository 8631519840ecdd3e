/*
 * Passes one second of a synthetic 440 Hz tone through SoundTouch with a given tempo and pitch
 * shift, then checks the output's length and its frequency, which is estimated from zero
 * crossings. process() feeds the input in 4096-byte chunks, drains output after each chunk, and
 * calls finish() to flush what the processor still holds.
 */
package com.baidu.cloud.soundtouch;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: 16-bit PCM through SoundTouch (native bdsoundutils over libSoundTouch). */
@RunWith(RobolectricTestRunner.class)
public class SoundTouchTest {
	static final int RATE = 44100;

	/** One second of 16-bit mono 440 Hz, fed in chunks; returns what comes out. */
	static short[] process(float tempo, float pitchSemi) {
		SoundTouch st = new SoundTouch(1, RATE, 2, tempo, pitchSemi, 1.0f);
		ByteBuffer in = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
		// Amplitude 12000 keeps every sample well inside the 16-bit range, so the cast never
		// wraps.
		for (int i = 0; i < RATE; i++) in.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int off = 0; off < RATE * 2; off += buf.length) {
			st.putBytes(Arrays.copyOfRange(in.array(), off, Math.min(RATE * 2, off + buf.length)));
			// getBytes returning 0 means nothing more is ready for now, so the loop moves on to
			// the next chunk.
			for (int n; (n = st.getBytes(buf)) > 0; ) out.write(buf, 0, n);
		}
		// Without finish() the samples held back at the end never come out, and the length checks
		// would come up short.
		st.finish();
		for (int n; (n = st.getBytes(buf)) > 0; ) out.write(buf, 0, n);
		st.close();
		short[] samples = new short[out.size() / 2];
		ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	/** Upward zero crossings per second of output. */
	static double frequency(short[] s) {
		int up = 0;
		for (int i = 1; i < s.length; i++) if (s[i - 1] < 0 && s[i] >= 0) up++;
		// For one second of 440 Hz there are about 440 upward crossings over 44100 samples, which
		// gives 440; at tempo 2 there are about 220 over 22050, still 440.
		return up * (double) RATE / s.length;
	}

	@Test
	public void tempoTwoHalvesTheLengthAndKeepsThePitch() {
		short[] out = process(2.0f, 0);
		// A 5% tolerance, since the stretched output does not come out at an exact sample count.
		assertEquals(RATE / 2, out.length, RATE * 0.05);
		assertEquals(440, frequency(out), 440 * 0.05);
	}

	@Test
	public void pitchOctaveUpKeepsTheLength() {
		short[] out = process(1.0f, 12);
		assertEquals(RATE, out.length, RATE * 0.05);
		assertEquals(880, frequency(out), 880 * 0.05);
	}
}
