/*
 * Splits a random 2500-byte file into parts of at most 1000 bytes. Checks that the parts, named
 * with -1 to -3 before the part suffix, join back into the original, and that a second split
 * refuses to overwrite them. Also checks how part sizes with units are parsed.
 */
package com.dravivik.filetools.split;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSplitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void partsConcatenateToTheFile() throws Exception {
		byte[] data = new byte[2500];
		// Seed 1 makes the data the same on every run.
		new Random(1).nextBytes(data);
		File file = new File(tmp.getRoot(), "big.bin");
		Files.write(file.toPath(), data);

		// Three parts of at most 1000 bytes each hold the 2500 bytes.
		assertEquals(3, new FileSplitter(file, 1000).split());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 1; i <= 3; i++) {
			byte[] part = Files.readAllBytes(new File(file.getPath() + "-" + i + FileSplitter.PART_FILE_SUFFIX).toPath());
			assertTrue(part.length <= 1000);
			joined.write(part);
		}
		assertArrayEquals(data, joined.toByteArray());

		try {
			new FileSplitter(file, 1000).split();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Target part file already exists"));
		}
	}

	@Test
	public void partSizeUnits() throws Exception {
		assertEquals(FileSplitter.MB, FileSplitter.parsePartSize("1m"));
		// Units are case-insensitive and surrounding spaces are ignored. A "b" or no unit at all
		// means bytes.
		assertEquals(500L * FileSplitter.KB, FileSplitter.parsePartSize(" 500K "));
		assertEquals(2L * FileSplitter.GB, FileSplitter.parsePartSize("2g"));
		assertEquals(10, FileSplitter.parsePartSize("10b"));
		assertEquals(7, FileSplitter.parsePartSize("7"));
	}
}
