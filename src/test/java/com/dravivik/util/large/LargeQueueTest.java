/*
 * Tests check that the disk-backed int and long queues return values in first-in-first-out order
 * and drop any value already written, even one that has since been read. The int test moves values
 * through arrays, single values and Data streams. The long test also checks that clear() deletes
 * the file behind getDone().
 */
package com.dravivik.util.large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LargeQueueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void intQueueDropsDuplicatesInFifoOrder() throws Exception {
		LargeIntQueue queue = new LargeIntQueue(tmp.getRoot(), 1024, 16, 64, 4, 3);
		queue.write(new int[] { 1, 2, 3, 2, 0, 0, 4, 5, 6, 1 }, 0, 10);
		// Ten values with 2, 0 and 1 repeated leave seven distinct ones: 1, 2, 3, 0, 4, 5, 6.
		assertEquals(7, queue.size());
		int[] head = new int[3];
		queue.read(head, 0, 3);
		assertEquals("[1, 2, 3]", java.util.Arrays.toString(head));
		queue.write(9);
		// 3 was already read, so only 9 is added and the size goes from 4 to 5.
		queue.write(3);
		assertEquals(5, queue.size());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		queue.read(new DataOutputStream(bytes), 5);
		assertFalse(queue.available());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		int[] rest = new int[5];
		for (int i = 0; i < 5; i++) {
			rest[i] = in.readInt();
		}
		assertEquals("[0, 4, 5, 6, 9]", java.util.Arrays.toString(rest));

		// Every value written back was seen before, so none is queued and only 10 counts.
		queue.write(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 5);
		queue.write(10);
		assertEquals(1, queue.size());
		assertEquals(10, queue.read());
		queue.dispose();
	}

	@Test
	public void longQueueDropsDuplicatesInFifoOrder() throws Exception {
		LargeLongQueue queue = new LargeLongQueue(tmp.getRoot(), 1024, 16, 64, 2, 2);
		long big = 1L << 40;
		for (long v = 0; v < 20; v++) {
			queue.write(big + v % 7);
		}
		// Twenty writes of big + v % 7 hold only seven distinct values.
		assertEquals(7, queue.size());
		for (long v = 0; v < 7; v++) {
			assertEquals(big + v, queue.read());
			// Writing back the value just read adds nothing, so the queue drains to empty.
			queue.write(big + v);
		}
		assertFalse(queue.available());
		File done = queue.getDone().getFile();
		queue.clear();
		assertFalse(done.exists());
		queue.dispose();
	}
}
