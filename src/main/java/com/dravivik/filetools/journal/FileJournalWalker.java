/*
 * Callback that walkFileJournal calls once for each entry of a cursor.
 */
package com.dravivik.filetools.journal;

public interface FileJournalWalker {
	public void walk(FileJournalEntry entry) throws Exception;
}
