/*
 * Logs one formatted line per walked entry through a java.util.logging Logger at INFO level. The
 * checksum, timestamp and date format settings are passed on to FileJournalUtil.formatEntry.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;

import java.text.DateFormat;
import java.util.logging.Logger;

/**
 * Dump file journal walker. 
 */
public class DumpFileJournalWalker extends AbstractFileJournalWalker {
	protected Logger logger;
	protected DateFormat dateFormat;
	protected boolean timestamp;
	protected boolean checksum;

	/**
	 * Log dump string of the entry, if a logger is set.
	 */
	protected void walkEntry(FileJournalEntry entry, FileJournalEntry old) {
		Logger log = this.logger;
		// Reading the field into a local and checking it for null means a walker without a logger
		// walks silently instead of failing.
		if (log != null) {
			log.info(FileJournalUtil.formatEntry(entry, old, checksum, timestamp, dateFormat));
		}
	}

	public boolean isChecksum() {
		return checksum;
	}

	public void setChecksum(boolean checksum) {
		this.checksum = checksum;
	}

	public boolean isTimestamp() {
		return timestamp;
	}

	public void setTimestamp(boolean timestamp) {
		this.timestamp = timestamp;
	}

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

}
