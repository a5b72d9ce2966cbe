/*
 * Runs the main method of RandomShredGenerator and checks that its dd commands cover each of the
 * 119018 blocks exactly once.
 */
package com.dravivik.filetools.recover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravivik.filetools.SystemOut;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RandomShredGeneratorTest {

	@Test
	public void printsEachBlockOnce() throws Exception {
		String out = SystemOut.capture(new SystemOut.Call() {
			public void run() throws Exception {
				RandomShredGenerator.main(new String[0]);
			}
		});
		int blockCount = 119018;
		assertTrue(out.contains("Block count: " + blockCount + "\n"));
		// Each command writes 32768 random bytes at a byte offset. The offset must be a whole
		// number of blocks, and the block index must be in range and not seen before.
		Matcher m = Pattern.compile("\ndd seek=(\\d+) count=32768 oflag=seek_bytes iflag=count_bytes if=/dev/urandom of=/dev/sdc\n").matcher(out);
		BitSet seen = new BitSet();
		int count = 0;
		while (m.find()) {
			long seek = Long.parseLong(m.group(1));
			assertEquals(0, seek % 32768);
			int block = (int) (seek / 32768);
			assertTrue(block < blockCount && !seen.get(block));
			seen.set(block);
			count++;
		}
		// Since no block repeats, a count equal to the block count means every block appears.
		assertEquals(blockCount, count);
		assertTrue(out.endsWith("Done.\n"));
	}
}
