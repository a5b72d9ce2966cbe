/*
 * Tests the output of Md5Comparator over three md5sum-format files. Also tests how Md5File parses
 * entry lines, including the text and binary markers, and which malformed lines it rejects with
 * StreamCorruptedException.
 */
package com.dravivik.filetools.md5sum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravivik.filetools.SystemOut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StreamCorruptedException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Md5ComparatorTest {

	/**
	 * These are opaque checksum values. Only whether they are equal matters to the cases.
	 */
	private static final String SUM_A = "d41d8cd98f00b204e9800998ecf8427e";
	private static final String SUM_B = "b1946ac92492d2347c6235b4d2611184";
	private static final String SUM_C = "591785b794601e212b260e25925636fd";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Md5File md5File(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return new Md5File(file, "UTF-8");
	}

	@Test
	public void compareReportsMissingAndBestCopies() throws Exception {
		// a.txt has the same sum in all files. b.txt has one sum in x and another in y and z.
		// "only x.txt" exists only in x and is marked binary by the asterisk.
		final Md5File x = md5File("x.md5", SUM_A + "  a.txt\n" + SUM_B + "  b.txt\n" + SUM_A + " *only x.txt\n");
		final Md5File y = md5File("y.md5", SUM_A + "  a.txt\n" + SUM_C + "  b.txt\n");
		final Md5File z = md5File("z.md5", SUM_A + "  a.txt\n" + SUM_C + "  b.txt\n");
		String out = SystemOut.capture(new SystemOut.Call() {
			public void run() throws Exception {
				new Md5Comparator().compareMd5Files(new Md5File[] { x, y, z });
			}
		});
		// Across the files there are three distinct paths, and only a.txt is equal everywhere.
		assertTrue(out.contains("Total number of paths: 3\n"));
		assertTrue(out.contains("Number of equal entries: 1\n"));
		// The summary for y counts one missing entry, the path that only x has.
		assertTrue(out.contains("Summary: " + y.getFile() + "\nNumber of missing entries: 1\n"));
		assertTrue(out.contains("Best sources: " + y.getFile() + " => 1 files\n"));
		// The copy plans move b.txt from y to x and "only x.txt" from x to z. The path is listed
		// without its binary marker.
		assertTrue(out.contains("Best copy 1 files from " + y + " to " + x + "\nb.txt\n"));
		assertTrue(out.contains("Best copy 1 files from " + x + " to " + z + "\nonly x.txt\n"));
		assertTrue(out.endsWith("Compare completed.\n"));
	}

	@Test
	public void md5FileReadsMarkersAndRefusesMalformedLines() throws Exception {
		// A space followed by an asterisk marks binary, two spaces mark text, and a single space
		// before the name is also accepted.
		Md5File file = md5File("ok.md5", SUM_A + " *bin file\n" + SUM_B + "  text file\n" + SUM_C + " x\n");
		assertEquals(3, file.getEntryCount());
		assertEquals("bin file", file.getEntryAt(0).getFilePath());
		assertEquals("text file", file.getEntryAt(1).getFilePath());
		assertEquals(SUM_C, file.getEntryAt(2).getChecksum());
		assertEquals("x", file.getEntryAt(2).getFilePath());

		// Rejected lines are one without a checksum, one whose checksum is one character short,
		// and one with no file name. Each error message quotes the line.
		String[] bad = { "bad line", SUM_A.substring(1) + "  a", SUM_A + " " };
		for (int i = 0; i < bad.length; i++) {
			try {
				md5File("bad" + i + ".md5", bad[i] + "\n");
				fail(bad[i]);
			} catch (StreamCorruptedException e) {
				assertEquals("Invalid md5sum entry: " + bad[i], e.getMessage());
			}
		}
	}
}
