/*
 * Fills a LargeIntArray in a temporary folder with 100 values through a small cache and overwrites
 * two of them. Then reads every value back by index, and through forward and reverse inputs.
 */
package com.dravivik.util.large;

import static org.junit.Assert.assertEquals;

import com.dravivik.util.buffer.IntInput;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LargeIntArrayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arrayKeepsValuesPastItsCache() throws Exception {
		// cache of two parts of four ints
		LargeIntArray array = new LargeIntArray(tmp.getRoot(), 8, 4);
		for (int i = 0; i < 100; i++) {
			// Each write appends one int. The values i*i-50 differ at every index, so a misplaced
			// read shows up; for example, index 0 holds -50.
			array.createIntOutput().write(i * i - 50);
		}
		assertEquals(100, array.size());
		array.set(5, -1);
		array.set(97, 7);
		for (int i = 0; i < 100; i++) {
			int expected = i == 5 ? -1 : i == 97 ? 7 : i * i - 50;
			assertEquals("index " + i, expected, array.get(i));
		}
		// The reverse input starts at index 100 and yields index 99 first.
		IntInput reverse = array.createReverseIntInput(100);
		assertEquals(99 * 99 - 50, reverse.read());
		assertEquals(98 * 98 - 50, reverse.read());
		assertEquals(-50, array.createIntInput(0).read());
		array.dispose();
	}
}
