package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;

import java.io.File;

/**
 * Export a file journal to another journal. A journal walker is used to append
 * journal entries to the specified target journal.
 */
public class ExportFileJournalAction extends BaseFileJournalAction {
	private String exportPath;
	private boolean uncompressed;

	/**
	 * Create export journal action.
	 */
	public ExportFileJournalAction() {
		super();
	}

	/**
	 * Execute export action.
	 * 
	 * @return operation status
	 */
	public boolean execute() throws Exception {
		// check arguments
		boolean valid = true;
		if (journalPath == null) {
			valid = false;
			error("Missing argument: [sourceJournalPath]");
		}
		// Both arguments are checked before returning, so one run reports every missing argument.
		if (exportPath == null) {
			valid = false;
			error("Missing argument: [targetJournalPath]");
		}
		if (valid == false) {
			return false;
		}

		if (verbose) {
			verbose("Export: " + journalPath);
			verbose("Target: " + exportPath);
		}

		// create file journal export walker
		ExportFileJournalWalker walker = new ExportFileJournalWalker();
		walker.setStartDate(startDate);
		walker.setUntilDate(untilDate);
		walker.setFilter(filter);
		walker.setReplacer(replacer);

		// open cursor
		boolean journalFileMustExist = true;
		// A failure to open the source cursor is outside the try and propagates instead of
		// returning false.
		FileJournalCursor cursor = createFileJournalCursor(journalFileMustExist);
		try {
			// open journal file
			File targetFile = new File(exportPath);
			boolean readOnly = false;
			// The target journal is opened for writing. The uncompressed flag is passed only when
			// opening the target.
			FileJournal targetJournal = openFileJournal(targetFile, readOnly, uncompressed);
			try {
				// The target must be set before walking, because the walker appends to it without
				// a null check.
				walker.setTargetJournal(targetJournal);
				// walk journal
				walkFileJournal(cursor, walker);
			}
			finally {
				targetJournal.close();
			}
			return true;
		}
		catch (Exception e) {
			// Errors during export are reported and returned as false. The target is closed before
			// the source cursor.
			error(e);
			return false;
		}
		finally {
			cursor.close();
			if (verbose) {
				verbose("Number of walked journal entries: " + walker.getWalkCount());
			}
		}
	}

	public String getExportPath() {
		return exportPath;
	}

	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}

	public boolean isUncompressed() {
		return uncompressed;
	}

	public void setUncompressed(boolean uncompressed) {
		this.uncompressed = uncompressed;
	}
}
