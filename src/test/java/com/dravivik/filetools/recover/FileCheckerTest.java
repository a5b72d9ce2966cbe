/*
 * Runs FileChecker over a folder holding a nested file and a symlink to a file, and reads from its
 * printed summary that four files were checked.
 */
package com.dravivik.filetools.recover;

import static org.junit.Assert.assertTrue;

import com.dravivik.filetools.SystemOut;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checksEveryFileOnce() throws Exception {
		final File base = tmp.newFolder("base");
		new File(base, "sub").mkdir();
		Files.write(new File(base, "a").toPath(), new byte[3000]);
		Files.write(new File(base, "sub/b").toPath(), new byte[10]);
		// The link target is an absolute path, so the link resolves to a no matter which directory
		// the test runs from.
		Files.createSymbolicLink(new File(base, "link").toPath(), new File(base, "a").toPath());
		String out = SystemOut.capture(new SystemOut.Call() {
			public void run() throws Exception {
				new FileChecker(1024, 100).checkFiles(base);
			}
		});
		// base, sub, a and sub/b: the link is the canonical a
		assertTrue(out, out.contains("\nChecked 4 files in "));
	}
}
