package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * <p/>
 * Default in-memory implementation of <code>FileJournalMap</code> based on
 * <code>java.util.Map</code> interface.
 * </p>
 */
public class DefaultFileJournalMap implements FileJournalMap {
	/**
	 * Raw map from path to entry. get, put, remove and the cursor all cast values to
	 * FileJournalEntry, so only entries may be stored.
	 */
	protected Map map;

	/**
	 * Create journal map based on specified
	 * <code>java.util.Map</code>.
	 */
	public DefaultFileJournalMap(Map map) {
		super();
		this.map = map;
	}
	
	/**
	 * Close underlying storage.
	 */
	public void close() throws IOException {
		// After close, size, get, put, remove and createCursor throw NullPointerException.
		map = null;
	}

	/**
	 * Get number of entries in the map.
	 */
	public long size() {
		return map.size();
	}

	/**
	 * Get matching entry or null if the key does not exist.
	 */
	public FileJournalEntry get(String key) throws IOException {
		return (FileJournalEntry)map.get(key);
	}

	/**
	 * Update entry with specified key value. Returns previous value for key or
	 * null if the key is new or the previous key value was null.
	 */
	public FileJournalEntry put(String key, FileJournalEntry entry)
			throws IOException {
		return (FileJournalEntry) map.put(key, entry);
	}

	public FileJournalEntry remove(String key) throws IOException {
		return (FileJournalEntry) map.remove(key);
	}

	/**
	 * Create cursor.
	 */
	public FileJournalCursor createCursor() throws IOException {
		return new CursorImpl();
	}

	/**
	 * Default implementation of cursor for iterating map entries in the
	 * <code>java.util.Map</code> based file journals.
	 */
	protected class CursorImpl implements FileJournalCursor {
		private Iterator iter;
		private FileJournalEntry entry;

		/**
		 * Construct new cursor.
		 */
		public CursorImpl() throws IOException {
			super();
			// The cursor walks the live entry set. Whether put or remove on this map during
			// iteration is allowed depends on the Map implementation supplied.
			iter = map.entrySet().iterator();
		}

		/**
		 * Release resources.
		 */
		public void close() throws IOException {
			// After close, hasNext and nextEntry throw NullPointerException.
			iter = null;
		}

		/**
		 * Returns true if the iteration has more elements.
		 */
		public boolean hasNext() throws IOException {
			return iter.hasNext();
		}

		/**
		 * Returns the next element in the iteration.
		 */
		public FileJournalEntry nextEntry() throws IOException {
			Map.Entry mapEntry = (Map.Entry) iter.next();
			// The last returned value is kept for getEntry, which returns null before the first
			// nextEntry.
			entry = (FileJournalEntry) mapEntry.getValue();
			return entry;
		}

		public FileJournalEntry getEntry() {
			return entry;
		}
		
		public FileJournal getJournal() {
			// This cursor belongs to no journal, so getJournal always throws.
			throw new UnsupportedOperationException();
		}
	}
}
