/*
 * Exercises two FileJournalMap stacks. The first is a disk-backed LargeFileJournalMap behind a
 * CachedFileJournalMap of size four. The second is a large cache over a HashMap-backed
 * DefaultFileJournalMap. Both are checked through the values that put, get and remove return,
 * through size, and through a cursor walk that must see every remaining path once, with its latest
 * timestamp.
 */
package com.dravivik.filetools.journal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;
import com.dravivik.util.large.DefaultSerializedLargeMap;
import com.dravivik.util.serializer.SerializerV2;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FileJournalMapTest {

	/**
	 * Also stores the timestamp in the third checksum byte, so a value read back can be checked in
	 * two fields. A timestamp of 100 still fits in one byte.
	 */
	private static FileJournalEntry entry(String path, long timestamp) {
		FileJournalEntry e = new FileJournalEntry();
		e.setPath(path);
		e.setTimestamp(timestamp);
		e.setType(FileJournalEntry.TYPE_FILE);
		e.setExisting(true);
		e.setMd5Checksum(new byte[] { 1, 2, (byte) timestamp });
		return e;
	}

	private static Map collect(FileJournalMap map) throws Exception {
		Map seen = new HashMap();
		FileJournalCursor cursor = map.createCursor();
		while (cursor.hasNext()) {
			FileJournalEntry e = cursor.nextEntry();
			// Fails when the cursor yields a path twice, because put then returns the earlier
			// timestamp instead of null.
			assertNull(e.getPath(), seen.put(e.getPath(), Long.valueOf(e.getTimestamp())));
		}
		cursor.close();
		return seen;
	}

	@Test
	public void diskBackedMapKeepsEntriesPastItsCache() throws Exception {
		// assembled as AbstractFileJournalAction.createFileJournalMap does it
		FileJournalMap map = new CachedFileJournalMap(new LargeFileJournalMap(new DefaultSerializedLargeMap(new SerializerV2(),
				new FileJournalEntrySerializer())), 4);
		// Twenty puts into a cache of four push most entries out to the backing map, so later gets
		// and the cursor must read them back from it.
		for (int i = 0; i < 20; i++) {
			assertNull(map.put("/f" + i, entry("/f" + i, i)));
		}
		assertEquals(20, map.size());
		assertEquals(7, map.get("/f7").getTimestamp());
		assertEquals(3, map.put("/f3", entry("/f3", 100)).getTimestamp());
		assertEquals(5, map.remove("/f5").getTimestamp());
		assertNull(map.remove("/f5"));
		assertNull(map.get("/f5"));
		assertEquals(19, map.size());
		// The checksum byte of /f3 is 100 as well, so the whole entry was replaced and not just
		// its timestamp.
		assertEquals(100, map.get("/f3").getMd5Checksum()[2]);

		Map seen = collect(map);
		assertEquals(19, seen.size());
		assertEquals(Long.valueOf(100), seen.get("/f3"));
		assertEquals(Long.valueOf(19), seen.get("/f19"));
		map.close();
	}

	@Test
	public void cachedMapStatesFollowPutAndRemove() throws Exception {
		FileJournalMap backing = new DefaultFileJournalMap(new HashMap());
		backing.put("/old", entry("/old", 1));
		backing.put("/gone", entry("/gone", 2));
		// A cache of 100 holds every entry here, so these cases test how cached inserts, updates
		// and removals are reconciled with the backing map.
		CachedFileJournalMap map = new CachedFileJournalMap(backing, 100);

		assertEquals(1, map.get("/old").getTimestamp());
		assertEquals(1, map.put("/old", entry("/old", 10)).getTimestamp());
		assertEquals(2, map.remove("/gone").getTimestamp());
		assertNull(map.put("/new", entry("/new", 3)));
		assertEquals(3, map.remove("/new").getTimestamp());
		// Putting /gone back after its removal returns null, because the map already records that
		// path as removed.
		assertNull(map.put("/gone", entry("/gone", 20)));
		assertEquals(2, map.size());

		Map seen = collect(map);
		assertEquals(2, seen.size());
		assertEquals(Long.valueOf(10), seen.get("/old"));
		assertEquals(Long.valueOf(20), seen.get("/gone"));
		// After the walk the backing map has the cached /gone update and has no /new, since /new
		// was put and removed without reaching it.
		assertEquals(20, backing.get("/gone").getTimestamp());
		assertNull(backing.get("/new"));
		assertEquals(2, map.size());
	}
}
