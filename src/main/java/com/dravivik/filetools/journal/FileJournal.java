/*
 * Defines a journal that takes appended entries, hands out cursors over them, and flushes and
 * closes.
 */
package com.dravivik.filetools.journal;

import java.io.IOException;

public interface FileJournal {
	public void appendEntry(FileJournalEntry entry) throws IOException;

	public FileJournalCursor createCursor() throws IOException;

	public void flush() throws IOException;

	public void close() throws IOException;

	public boolean isClosed();
}
