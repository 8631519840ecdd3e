package com.baidu.cloud.mediaprocess.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: fixed-size FIFO with wrap-around; put and get move all the bytes or none. */
@RunWith(RobolectricTestRunner.class)
public class RingByteBufferTest {
	/**
	 * Inclusive range: run(1, 8) gives the bytes 1 to 8.
	 */
	static byte[] run(int from, int to) {
		byte[] b = new byte[to - from + 1];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (from + i);
		return b;
	}

	@Test
	public void wrapsAroundAndRefusesAllOrNothing() {
		RingByteBuffer ring = new RingByteBuffer(10);
		assertTrue(ring.put(run(1, 8), 8));
		byte[] six = new byte[6];
		assertTrue(ring.get(six, 6));
		assertArrayEquals(run(1, 6), six);
		// After 8 in and 6 out, 2 bytes are held. These 7 fill the two slots at the end and then
		// the first five.
		assertTrue(ring.put(run(9, 15), 7));   // two bytes at the end, five from the start
		assertEquals(9, ring.size());

		assertFalse(ring.put(new byte[2], 2));    // would pass the capacity
		assertFalse(ring.get(new byte[10], 10));  // more than it holds
		// A count larger than the array is refused even though the ring holds enough bytes.
		assertFalse(ring.get(new byte[3], 4));    // destination too short
		assertFalse(ring.put(new byte[1], 2));    // source too short
		assertEquals(9, ring.size());

		byte[] all = new byte[9];
		assertTrue(ring.get(all, 9));             // read across the wrap
		// The 9 held bytes are 7 and 8 followed by 9 to 15.
		assertArrayEquals(run(7, 15), all);
		assertEquals(0, ring.size());
	}
}
