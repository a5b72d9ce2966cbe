/*
 * Checks which reason FileJournalComparator.compareEntry reports when a newer entry is compared
 * with an older one, first with the default options and then with size-only, sum-only and checksum
 * turned on one at a time.
 */
package com.dravivik.filetools.journal.impl;

import static org.junit.Assert.assertEquals;

import com.dravivik.filetools.journal.FileJournalEntry;

import org.junit.Test;

public class FileJournalComparatorTest {

	/**
	 * Builds an existing file entry whose one-byte MD5 value lets each case differ from the
	 * reference entry only in the field under test.
	 */
	private static FileJournalEntry entry(long length, long lastModified, byte md5) {
		FileJournalEntry e = new FileJournalEntry();
		e.setType(FileJournalEntry.TYPE_FILE);
		e.setExisting(true);
		e.setLength(length);
		e.setLastModified(lastModified);
		e.setMd5Checksum(new byte[] { md5 });
		return e;
	}

	@Test
	public void reasonsFollowTheComparisonOptions() {
		FileJournalComparator cmp = new FileJournalComparator();
		FileJournalEntry old = entry(5, 1, (byte) 1);
		assertEquals(FileJournalComparator.REASON_NEW, cmp.compareEntry(old, null));
		// With default options a different checksum alone gives REASON_NONE, because the length
		// and modification time still match.
		assertEquals(FileJournalComparator.REASON_NONE, cmp.compareEntry(entry(5, 1, (byte) 2), old));
		assertEquals(FileJournalComparator.REASON_LENGTH, cmp.compareEntry(entry(6, 1, (byte) 1), old));
		assertEquals(FileJournalComparator.REASON_LAST_MODIFIED, cmp.compareEntry(entry(5, 2, (byte) 1), old));
		FileJournalEntry removed = entry(5, 1, (byte) 1);
		removed.setExisting(false);
		assertEquals(FileJournalComparator.REASON_EXISTING, cmp.compareEntry(removed, old));

		// Size-only ignores both the changed time and the changed checksum, because the length 5
		// is unchanged.
		cmp.setSizeOnly(true);
		assertEquals(FileJournalComparator.REASON_NONE, cmp.compareEntry(entry(5, 2, (byte) 2), old));

		cmp.setSizeOnly(false);
		// Each switch is reset before the next one is set, so every block tests one option. With
		// sum-only the changed time is ignored and only a checksum difference counts.
		cmp.setSumOnly(true);
		assertEquals(FileJournalComparator.REASON_NONE, cmp.compareEntry(entry(5, 2, (byte) 1), old));
		assertEquals(FileJournalComparator.REASON_MD5_CHECKSUM, cmp.compareEntry(entry(5, 2, (byte) 2), old));

		cmp.setSumOnly(false);
		cmp.setChecksum(true);
		assertEquals(FileJournalComparator.REASON_MD5_CHECKSUM, cmp.compareEntry(entry(5, 1, (byte) 2), old));
	}
}
