/*
 * Logs every entry of one journal that passes the date range, filter and replacer. It walks the
 * journal with a DumpFileJournalWalker configured from this action's flags, format and logger.
 * Returns false when the journal path is missing or when the walk throws; the cursor is closed and
 * the walk count logged in either case.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalCursor;

import java.text.DateFormat;

/**
 * Dump a file journal to the logger. Executes file journal dump walker to
 * log each walked file journal entry.
 * 
 */
public class DumpFileJournalAction extends BaseFileJournalAction {
	/**
	 * Passed to the walker and from there on to FileJournalUtil.formatEntry.
	 */
	private boolean timestamp;
	private boolean checksum;
    private DateFormat timestampFormat;
    
	/**
	 * Create file journal dump action.
	 */
	public DumpFileJournalAction() {
		super();
	}

	/**
	 * Run journal dump action.
	 */
	public boolean execute() throws Exception {
		// check arguments
		boolean valid = true;
		if (journalPath == null) {
			valid = false;
			error("Missing argument: [journalPath]");			
		}
		if (valid == false) {
			return false;
		}

		if (verbose) {
			verbose("Dump: " + journalPath);
		}

		// create file journal dump walker
		DumpFileJournalWalker walker = new DumpFileJournalWalker();
		walker.setLogger(logger);
		walker.setTimestamp(timestamp);
		walker.setChecksum(checksum);
		walker.setDateFormat(timestampFormat);
		walker.setStartDate(startDate);
		walker.setUntilDate(untilDate);
		walker.setFilter(filter);
		walker.setReplacer(replacer);
		
		// open cursor
		boolean journalFileMustExist = true;
		// Exceptions while opening the cursor are outside the try and reach the caller; only
		// failures during the walk are logged and turned into false.
		FileJournalCursor cursor = createFileJournalCursor(journalFileMustExist);
		try {
			walkFileJournal(cursor, walker);
			return true;
		}
		catch (Exception e) {
			error(e);
			return false;
		}
		finally {
			// Runs after both success and failure, so the logged count shows how far the walk got.
			cursor.close();
			if (verbose) {
				verbose("Number of walked journal entries: " + walker.getWalkCount());
			}
		}
	}

	public boolean isTimestamp() {
		return timestamp;
	}

	public void setTimestamp(boolean timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isChecksum() {
		return checksum;
	}

	public void setChecksum(boolean checksum) {
		this.checksum = checksum;
	}

	public DateFormat getTimestampFormat() {
		return timestampFormat;
	}

	public void setTimestampFormat(DateFormat timestampFormat) {
		this.timestampFormat = timestampFormat;
	}
}
