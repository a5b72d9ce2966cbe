/*
 * Iterates journal entries one at a time, exposes its journal, and is closed after use.
 */
package com.dravivik.filetools.journal;

import java.io.IOException;

public interface FileJournalCursor {
	public boolean hasNext() throws IOException;

	public FileJournalEntry nextEntry() throws IOException;

	public FileJournalEntry getEntry();

	public FileJournal getJournal();

	public void close() throws IOException;
}
