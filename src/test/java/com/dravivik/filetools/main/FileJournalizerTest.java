/*
 * End-to-end tests of the FileJournalizer command line. Each case builds a small tree in a
 * temporary folder, runs actions such as scan, list, dump, compare, duplicates and reconstruct,
 * and checks the log messages the run emits. Messages are collected by a handler on an anonymous
 * logger. Each exec clears them first, and run also asserts that the command succeeded. Some
 * journals are written directly with FileJournalV1 or FileJournalV2 so that the tests control
 * their timestamps.
 */
package com.dravivik.filetools.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravivik.filetools.SystemOut;
import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.impl.FileJournalV1;
import com.dravivik.filetools.journal.impl.FileJournalV2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileJournalizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the messages of the latest exec and is shared by every helper.
	 */
	private final List lines = new ArrayList();
	private String root;
	private String journal;

	@Before
	public void setUp() throws Exception {
		// The tree has two files with equal content (a.txt and dup/a2.txt), one empty file, and a
		// symlink linkdir whose relative target is sub. The canonical path is used so that root
		// can be compared as a prefix of the logged paths.
		File tree = tmp.newFolder("tree");
		root = tree.getCanonicalPath();
		write("a.txt", "hello\n");
		new File(tree, "sub").mkdir();
		write("sub/b.txt", "world\n");
		new File(tree, "dup").mkdir();
		write("dup/a2.txt", "hello\n");
		write("empty", "");
		Files.createSymbolicLink(new File(tree, "linkdir").toPath(), new File("sub").toPath());
		// The journal is placed beside the tree, not inside it, so scans of root do not see it.
		journal = path("j.bfj");
	}

	private void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(root, name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Runs one command with a fresh anonymous logger that does not pass records on to parent
	 * handlers, so only this test's list gets the messages. Returns whether execute reported
	 * success.
	 */
	private boolean exec(String[] args) throws Exception {
		lines.clear();
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return new FileJournalizer(args, logger).execute();
	}

	/**
	 * Returns a copy because the next exec clears the shared list. The failure message shows what
	 * was logged.
	 */
	private List run(String... args) throws Exception {
		assertTrue(lines.toString(), exec(args));
		return new ArrayList(lines);
	}

	/**
	 * Used for options that print to System.out instead of logging.
	 */
	private String stdout(final String arg) throws Exception {
		return SystemOut.capture(new SystemOut.Call() {
			public void run() throws Exception {
				assertTrue(exec(new String[] { arg }));
			}
		});
	}

	private static FileJournalEntry entry(String path, long timestamp) {
		FileJournalEntry e = new FileJournalEntry();
		e.setPath(path);
		e.setTimestamp(timestamp);
		e.setType(FileJournalEntry.TYPE_FILE);
		e.setExisting(true);
		e.setLength(1);
		return e;
	}

	/**
	 * Parses a date in the tool's own default format, for example 20210101000000, into
	 * milliseconds.
	 */
	private static long time(String date) throws Exception {
		return new SimpleDateFormat(FileJournalizer.DEFAULT_DATE_FORMAT).parse(date).getTime();
	}

	/**
	 * Appends one entry for each path with the date at the same index, then closes the journal so
	 * that the later command can read it.
	 */
	private void writeJournal(FileJournal j, String[] paths, String[] dates) throws Exception {
		for (int i = 0; i < paths.length; i++) {
			j.appendEntry(entry(paths[i], time(dates[i])));
		}
		j.close();
	}

	@Test
	public void scanRecordsTreeThenOnlyChanges() throws Exception {
		List first = run("scan", root, journal);
		assertTrue(first.contains("Insert Directory: " + root));
		assertTrue(first.contains("Insert File: " + root + "/sub/b.txt"));
		assertTrue(first.contains("Insert File: " + root + "/empty"));
		assertTrue(first.contains("Insert SymLink: " + root + "/linkdir -> sub"));
		// There are eight messages: the root, dup and sub directories, the four files and the
		// link.
		assertEquals(8, first.size());

		write("a.txt", "changed\n");
		new File(root, "sub/b.txt").delete();
		write("c.txt", "new\n");
		// The second scan reports only differences from the journal, and --summary adds counts
		// such as the single removal.
		List second = run("scan", root, journal, "--summary");
		assertTrue(second.contains("Update File: " + root + "/a.txt"));
		assertTrue(second.contains("Delete File: " + root + "/sub/b.txt"));
		assertTrue(second.contains("Insert File: " + root + "/c.txt"));
		assertFalse(second.contains("Insert File: " + root + "/empty"));
		assertTrue(second.contains(" - Remove changes: 1"));

		// When nothing has changed, a third scan logs nothing at all.
		assertEquals(Collections.EMPTY_LIST, run("scan", root, journal));
	}

	@Test
	public void scanJava14RecordsChecksums() throws Exception {
		// --java14 records checksums, which dump --checksum shows. The empty file is shown without
		// one, and the link's target is shown as null.
		run("scan", "--java14", root, journal);
		List dump = run("dump", journal, "--checksum");
		assertTrue(dump.contains("Insert File: MD5#b1946ac92492d2347c6235b4d2611184 " + root + "/a.txt"));
		assertTrue(dump.contains("Insert File: " + root + "/empty"));
		// a symlink does not hide its target, whichever is listed first
		assertTrue(dump.contains("Insert Directory: " + root + "/sub"));
		assertTrue(dump.contains("Insert SymLink: " + root + "/linkdir -> null"));

		String followed = path("f.bfj");
		// With sub skipped and links followed, b.txt is reached only through linkdir, so it is
		// recorded under the link's path.
		run("scan", "--java14", "--follow-symlinks", "--skip", ".*/sub", root, followed);
		assertTrue(run("dump", followed, "--checksum").contains("Insert File: MD5#591785b794601e212b260e25925636fd " + root + "/linkdir/b.txt"));
	}

	@Test
	public void scanOptionsFilterReplaceAndWriteNothingOnDryRun() throws Exception {
		// --skip drops dup and everything under it. --exclude drops each .txt file but still
		// descends into sub. --replace rewrites the root prefix to ROOT in every logged path.
		List scan = run("scan", root, journal, "--skip", ".*/dup", "--exclude", ".*\\.txt", "--replace", "^" + root, "ROOT");
		assertEquals(new HashSet(Arrays.asList(new String[] { "Insert Directory: ROOT", "Insert File: ROOT/empty", "Insert Directory: ROOT/sub",
				"Insert SymLink: ROOT/linkdir -> sub" })), new HashSet(scan));

		// The dry run must report the new file yet leave the journal bytes unchanged.
		byte[] before = Files.readAllBytes(new File(journal).toPath());
		write("new.dat", "x");
		assertTrue(run("scan", root, journal, "--dry-run", "--replace", "^" + root, "ROOT").contains("Insert File: ROOT/new.dat"));
		assertTrue(Arrays.equals(before, Files.readAllBytes(new File(journal).toPath())));

		new File(root, "empty").delete();
		// After the only included file is deleted, --ignore-missing keeps its removal out of the
		// output.
		List missing = run("scan", root, journal, "--ignore-missing", "--include", ".*empty");
		assertEquals(Collections.EMPTY_LIST, missing);
	}

	@Test
	public void listDescendingPrintsReversePaths() throws Exception {
		run("scan", root, journal);
		// Descending order is plain reverse string order of the paths, so sub/b.txt comes before
		// sub and root comes last. Links are left out, and --path-only drops the type prefix.
		List list = run("list", journal, "--descending", "--path-only", "--ignore-links");
		assertEquals(Arrays.asList(new String[] { root + "/sub/b.txt", root + "/sub", root + "/empty", root + "/dup/a2.txt", root + "/dup",
				root + "/a.txt", root }), list);
		assertTrue(run("list", journal).contains("SymLink: " + root + "/linkdir"));
	}

	@Test
	public void dumpKeepsSinceUntilRange() throws Exception {
		// Three records of /x, one year apart. The since/until window keeps only the middle one,
		// which is shown as an Insert with its timestamp in the default format.
		writeJournal(new FileJournalV2(new File(journal), false), new String[] { "/x", "/x", "/x" },
				new String[] { "20200101000000", "20210101000000", "20220101000000" });
		assertEquals(Arrays.asList(new String[] { "20210101000000 Insert File: /x" }),
				run("dump", journal, "--timestamp", "--since", "20201231000000", "--until", "20211231000000"));
		assertEquals(3, run("dump", journal).size());
	}

	@Test
	public void sizeSumsExistingFiles() throws Exception {
		run("scan", root, journal);
		new File(root, "sub/b.txt").delete();
		run("scan", root, journal);
		// The total is 12 bytes: a.txt and dup/a2.txt have six bytes each, b.txt was deleted and
		// empty adds nothing.
		assertEquals(Arrays.asList(new String[] { "Total size: 12 bytes" }), run("size", journal));
	}

	@Test
	public void testCountsOutOfOrderTimestamps() throws Exception {
		run("scan", root, journal);
		assertEquals(Arrays.asList(new String[] { "Test successful." }), run("test", journal));

		String other = path("o.bfj");
		// Only the step from 2022 back to 2020 goes backwards, so exactly one invalid sequence is
		// counted.
		writeJournal(new FileJournalV2(new File(other), false), new String[] { "/x", "/x", "/y" },
				new String[] { "20220101000000", "20200101000000", "20200101000000" });
		List test = run("test", other);
		assertEquals("Test completed with warnings. There are some invalid timestamp sequences!", test.get(0));
		assertEquals("Number of invalid timestamp sequences: 1", test.get(1));
	}

	@Test
	public void exportCopiesEntries() throws Exception {
		run("scan", root, journal);
		String target = path("e.bfj");
		run("export", journal, target, "--uncompressed");
		// An uncompressed export gives the same dump messages as its source.
		assertEquals(run("dump", journal), run("dump", target));
	}

	@Test
	public void dumpMergesJournalsByTimestampUnlessSequential() throws Exception {
		String other = path("o.bfj");
		// Merging interleaves the two journals by timestamp: /a in 2020, /b in 2021, then the 2022
		// update of /a. With --sequential the entry from the --journal file comes first instead.
		writeJournal(new FileJournalV2(new File(journal), false), new String[] { "/a", "/a" },
				new String[] { "20200101000000", "20220101000000" });
		writeJournal(new FileJournalV2(new File(other), false), new String[] { "/b" }, new String[] { "20210101000000" });
		assertEquals(Arrays.asList(new String[] { "Insert File: /a", "Insert File: /b", "Update File: /a" }),
				run("dump", journal, "--journal", other));
		assertEquals(Arrays.asList(new String[] { "Insert File: /b", "Insert File: /a", "Update File: /a" }),
				run("dump", journal, "--journal", other, "--sequential"));
	}

	@Test
	public void compareWritesDelta() throws Exception {
		run("scan", root, journal);
		String other = path("o.bfj");
		write("a.txt", "changed\n");
		new File(root, "sub/b.txt").delete();
		run("scan", root, other);
		String delta = path("d.bfj");
		// The newer journal is compared with the older one. The delta journal holds exactly one
		// entry per reported change, and the unchanged empty file is not reported.
		List compare = run("compare", other, journal, "--delta", delta);
		assertTrue(compare.contains("Update File: " + root + "/a.txt"));
		assertTrue(compare.contains("Delete File: " + root + "/sub/b.txt"));
		assertFalse(compare.contains("Update File: " + root + "/empty"));
		assertEquals(compare.size(), run("dump", delta).size());
	}

	@Test
	public void duplicatesPrintsGroupsAndRemoveCommands() throws Exception {
		run("scan", root, journal);
		// There is one group with the two equal files: a heading line and two member lines.
		List dups = run("duplicates", journal);
		assertEquals("Duplicates #0:", dups.get(0));
		assertTrue(dups.contains("Duplicate: " + root + "/a.txt"));
		assertTrue(dups.contains("Duplicate: " + root + "/dup/a2.txt"));
		assertEquals(3, dups.size());

		// --remove prints a quoted delete command only for the group members that match the
		// pattern, and --windows switches to erase with backslashes. When the pattern matches
		// every member of the group, no command is printed.
		assertEquals(Arrays.asList(new String[] { "rm \"" + root + "/dup/a2.txt\"" }), run("duplicates", journal, "--remove", ".*/dup/.*"));
		assertEquals(Arrays.asList(new String[] { "erase \"" + root.replace('/', '\\') + "\\dup\\a2.txt\"" }),
				run("duplicates", journal, "--remove", ".*/dup/.*", "--windows"));
		assertEquals(Collections.EMPTY_LIST, run("duplicates", journal, "--remove", ".*\\.txt"));
	}

	@Test
	public void reconstructPrintsCommands() throws Exception {
		run("scan", root, journal);
		// Only directories and the link are rebuilt, each parent before its children, and ln -s
		// keeps the relative target. The --windows run gives one line fewer and starts with md.
		assertEquals(Arrays.asList(new String[] { "mkdir \"" + root + "\"", "mkdir \"" + root + "/dup\"", "mkdir \"" + root + "/sub\"",
				"ln -s \"sub\" \"" + root + "/linkdir\"" }), run("reconstruct", journal));
		List windows = run("reconstruct", journal, "--windows");
		assertEquals(3, windows.size());
		assertEquals("md \"" + root.replace('/', '\\') + "\"", windows.get(0));
	}

	@Test
	public void helpAndVersion() throws Exception {
		List help = run("help");
		// help logs the usage text, while --help and --version print to standard output.
		assertTrue(help.get(0).toString().startsWith("Usage: FileJournalizer"));
		assertTrue(help.contains("  --since <date>         only entries recorded since the date (yyyyMMddHHmmss)"));
		assertTrue(stdout("--help").startsWith("Usage: FileJournalizer"));
		assertTrue(stdout("--version").startsWith("Version: file-journalizer "));
	}

	@Test
	public void argumentsAreReadFromFile() throws Exception {
		run("scan", root, journal);
		File args = tmp.newFile("args.txt");
		FileOutputStream out = new FileOutputStream(args);
		// The file has one argument per line. Surrounding spaces are trimmed and the blank line is
		// skipped, so the run lists the four files.
		out.write(("list\n" + journal + "\n\n  --path-only  \n--ignore-dirs\n--ignore-links\n").getBytes("UTF-8"));
		out.close();
		List list = run("--arguments", args.getPath());
		assertEquals(4, list.size());
		assertTrue(list.contains(root + "/a.txt"));
	}

	@Test
	public void mistakesFail() throws Exception {
		// Each missing positional argument is named. An invalid regex and an extra argument also
		// make the run fail.
		assertFalse(exec(new String[0]));
		assertTrue(lines.contains("Missing argument: [action]"));
		assertFalse(exec(new String[] { "list" }));
		assertTrue(lines.contains("Missing argument: [journalFilePath]"));
		assertFalse(exec(new String[] { "scan", root }));
		assertTrue(lines.contains("Missing argument: [journalPath]"));
		assertFalse(exec(new String[] { "list", journal, "--include", "(" }));
		assertTrue(lines.contains("Invalid arguments! Use --help for syntax help."));
		assertFalse(exec(new String[] { "list", journal, "other" }));
	}

	@Test
	public void olderJournalIsReadAndAppended() throws Exception {
		// The V1 journal holds /gone and a.txt, and --ascending lists them in path order.
		writeJournal(new FileJournalV1(new File(journal), false), new String[] { root + "/gone", root + "/a.txt" },
				new String[] { "20200101000000", "20200101000001" });
		assertEquals(Arrays.asList(new String[] { "File: " + root + "/a.txt", "File: " + root + "/gone" }), run("list", journal, "--ascending"));

		List scan = run("scan", root, journal);
		assertTrue(scan.contains("Delete File: " + root + "/gone"));
		assertTrue(scan.contains("Update File: " + root + "/a.txt"));
		List dump = run("dump", journal);
		// The scan appends to the V1 file, so the dump still starts with the old records and then
		// has one more record per reported change.
		assertEquals("Insert File: " + root + "/gone", dump.get(0));
		assertEquals(2 + scan.size(), dump.size());
	}
}
