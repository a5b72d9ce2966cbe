/*
 * Copies each walked entry into a target journal by appending it. The target must be set before
 * walking, otherwise appendEntry fails with a NullPointerException.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalEntry;

/**
 * Export file journal walker. 
 */
public class ExportFileJournalWalker extends AbstractFileJournalWalker {
	private FileJournal targetJournal;

	/**
	 * Append entry to the target journal.
	 */
	protected void walkEntry(FileJournalEntry entry, FileJournalEntry old) throws Exception {
		targetJournal.appendEntry(entry);
	}

	public FileJournal getTargetJournal() {
		return targetJournal;
	}

	public void setTargetJournal(FileJournal targetJournal) {
		this.targetJournal = targetJournal;
	}
}
