/*
 * Tests check that the int and long sets keep exact size and membership while holding far more
 * values than their cache space allows. The int test compares against a HashSet, and the long test
 * against known arithmetic patterns.
 */
package com.dravivik.util.large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LargeSetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void intSetKeepsValuesPastItsCache() throws Exception {
		// room for two parts of 16 ints: most parts are flushed and reloaded
		LargeIntSet set = new LargeIntSet(tmp.getRoot(), 2 * 16 * 4, 16, 1000);
		Random random = new Random(1);
		int[] values = new int[500];
		for (int i = 0; i < values.length; i++) {
			values[i] = random.nextInt(2000) - 1000;
		}
		java.util.Set expected = new java.util.HashSet();
		for (int i = 0; i < values.length; i++) {
			set.put(values[i]);
			expected.add(Integer.valueOf(values[i]));
		}
		// Putting every value a second time must leave the size unchanged.
		for (int i = 0; i < values.length; i++) {
			set.put(values[i]);
		}
		assertEquals(expected.size(), set.size());
		// Covers every value nextInt(2000) - 1000 can give, -1000 to 999, so both members and
		// non-members are checked.
		for (int v = -1000; v < 1000; v++) {
			assertEquals("value " + v, expected.contains(Integer.valueOf(v)), set.has(v));
		}
		// The file must grow past the cache size passed to the constructor.
		assertTrue(set.getFileSize() > 2 * 16 * 4);
		set.dispose();
	}

	@Test
	public void longSetKeepsValuesPastItsCache() throws Exception {
		LargeLongSet set = new LargeLongSet(tmp.getRoot(), 2 * 16 * 8, 16, 1000);
		long base = 1L << 40;
		for (long v = 0; v < 300; v++) {
			set.put(base + v * 7);
			set.put(-v);
		}
		// base is the first value of the stepped series, so this repeat is dropped and the size
		// stays 300 + 300 = 600.
		set.put(base);
		assertEquals(600, set.size());
		for (long v = 0; v < 300; v++) {
			assertTrue(set.has(base + v * 7));
			// A value one past a step of 7 is never put.
			assertFalse(set.has(base + v * 7 + 1));
			assertTrue(set.has(-v));
		}
		// 300 is neither a negated counter nor near base.
		assertFalse(set.has(300));
		set.dispose();
	}
}
