package com.dravivik.filetools.journal;

import java.io.IOException;

/**
 * Path-keyed store of the latest entry per path; entries may be held in memory or in serialized
 * form.
 */
public interface FileJournalMap {
	/**
	 * Returns number of elements.
	 */
	public long size();

	/**
	 * Returns existing entry by path.
	 */
	public FileJournalEntry get(String path) throws IOException;

	/**
	 * Inserts entry by path.
	 */
	public FileJournalEntry put(String path, FileJournalEntry entry) throws IOException;

	/**
	 * Removes and returns entry.
	 */
	public FileJournalEntry remove(String path) throws IOException;

	/**
	 * Creates cursor for iteration over entries.
	 */
	public FileJournalCursor createCursor() throws IOException;

	/**
	 * Closes and disposes map.
	 */
	public void close() throws IOException;
}
