/*
 * Loads the per-path entries of one journal, limited by dates, filter and replacer, and of a
 * second journal into two maps. It then walks the first map and removes each path from the second,
 * so that paths left afterwards exist only in the second journal. Each differing entry is logged
 * and counted as an insert, update or remove; leftovers still marked existing are reported as
 * missing and counted as removes. When a delta path is given and it is not a dry run, every
 * reported entry is also appended to a writable delta journal. Maps, cursors and journals are
 * closed in nested finally blocks.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;

import java.io.File;

/**
 * Compare latest journal entries of a file journal with latest existing
 * journal entries in another file journal.
 *
 * <p>
 * This action may be used to identify which files have changed, and which file
 * have been removed.
 */
public class CompareFileJournalAction extends BaseFileJournalAction {
	/**
	 * Path of the second journal, which is opened read-only; execute returns false when it is
	 * null.
	 */
	private String comparePath;
	/**
	 * When true the delta journal is never opened, so changes are only logged and counted.
	 */
	private boolean dryRun;
	/**
	 * These three flags are passed unchanged to the FileJournalComparator and decide which
	 * differences count as a change.
	 */
	private boolean sizeOnly;
	private boolean sumOnly;
	private boolean checksum;
	/**
	 * When true, paths found only in the second journal are neither reported nor added to the
	 * remove count.
	 */
	private boolean ignoreMissing;
	/**
	 * Optional; null means no delta journal is written.
	 */
	private String deltaPath;
	/**
	 * Passed to openFileJournal for both the second journal and the delta journal.
	 */
	private boolean uncompressed;

	/**
	 * Create file journal compare action.
	 */
	public CompareFileJournalAction() {
		super();
	}

	/**
	 * Run the action.
	 * 
	 */
	public boolean execute() throws Exception {
		// check arguments
		boolean valid = true;
		// Both arguments are checked before returning, so every missing one is reported in a
		// single run.
		if (journalPath == null) {
			valid = false;
			error("Missing argument: [journalFilePath]");			
		}
		if (comparePath == null) {
			valid = false;
			error("Missing argument: [anotherJournalPath]");
		}
		if (!valid) {
			return false;
		}

		if (verbose) {
			verbose("Loading latest journal entries...");
		}		
		FileJournalMap latestEntryMap = createFileJournalTreeMap();
		try {
			// walk journal
			boolean compareTimestamp = sequential != true;
			// Timestamps are compared unless sequential mode is set, and the same setting is
			// reused for the second journal.
			LatestFileJournalWalker walker = new LatestFileJournalWalker(compareTimestamp, latestEntryMap);
			walker.setStartDate(startDate);
			walker.setUntilDate(untilDate);
			walker.setFilter(filter);
			walker.setReplacer(replacer);

			// open cursor
			boolean journalFileMustExist = true;
			// The first journal must exist; the cursor is closed even if the walk throws.
			FileJournalCursor cursor = createFileJournalCursor(journalFileMustExist);
			try {
				// walk journal
				walkFileJournal(cursor, walker);
			}
			finally {
				cursor.close();
			}

			if (verbose) {
				verbose("Number of walked journal entries: " + walker.getWalkCount());
				verbose("Number of latest journal entries: " + latestEntryMap.size());
			}

			if (verbose) {
				verbose("Loading compare journal entries...");
			}
			// This map is emptied path by path during the comparison, so whatever remains
			// afterwards exists only in the second journal.
			FileJournalMap otherEntryMap = createFileJournalMap();
			try {
				// walk second journal
				LatestFileJournalWalker otherWalker = new LatestFileJournalWalker(compareTimestamp, otherEntryMap);
				walker.setStartDate(null);
				walker.setUntilDate(null);
				walker.setFilter(null);
				walker.setReplacer(null);

				// open file journal compare file
				File otherFile = new File(comparePath);
				boolean readOnly = true;
				// Opened read-only with the same compression setting that the delta journal uses.
				FileJournal otherJournal = openFileJournal(otherFile, readOnly, uncompressed);
				try {
					cursor = otherJournal.createCursor();
					try {
						// walk journal
						walkFileJournal(cursor, otherWalker);
					}
					finally {
						cursor.close();
					}
				}
				finally {
					otherJournal.close();
				}
				
				if (verbose) {
					verbose("Number of walked journal entries: " + otherWalker.getWalkCount());
					verbose("Number of latest journal entries: " + otherEntryMap.size());
				}

				long insertCount = 0;
				long updateCount = 0;
				long removeCount = 0;

				FileJournal deltaJournal = null;
				// Example: deltaPath set with dryRun true leaves deltaJournal null, so nothing is
				// appended and nothing needs closing.
				if (deltaPath != null && dryRun == false) {
					// open file journal delta file
					File deltaFile = new File(deltaPath);
					readOnly = false;
					deltaJournal = openFileJournal(deltaFile, readOnly, uncompressed);
				}
				try {
					if (verbose) {
						verbose("Comparing journal entries...");
					}
					FileJournalComparator comparator = new FileJournalComparator();
					comparator.setSizeOnly(sizeOnly);
					comparator.setSumOnly(sumOnly);
					comparator.setChecksum(checksum);
					
					FileJournalCursor latestCursor = latestEntryMap.createCursor();
					try {
						while (latestCursor.hasNext()) {
							FileJournalEntry entry = latestCursor.nextEntry();
							String path = entry.getPath();
							// Removing rather than getting is what leaves only unmatched paths for
							// the missing-files pass; other is null when the second journal has no
							// such path.
							FileJournalEntry other = otherEntryMap.remove(path);
							int reason = comparator.compareEntry(entry, other);
							// Unchanged paths are not logged, not counted and not written to the
							// delta journal.
							if (reason == FileJournalComparator.REASON_NONE) {
								continue;
							}
							info(FileJournalUtil.formatEntry(entry, other));
							if (debug) {
								debug("Reason: " + comparator.getReasonString(reason, entry, other));
							}
							// Example: an existing entry with other null or marked not existing
							// counts as an insert; both existing counts as an update; a
							// non-existing entry counts as a remove whatever other is.
							if (entry.isExisting()) {
								if (other != null && other.isExisting()) {
									updateCount++;
								}
								else {
									insertCount++;
								}
							}
							else {
								removeCount++;
							}
							if (deltaJournal != null) {
								deltaJournal.appendEntry(entry);
							}
						}
					}
					finally {
						latestCursor.close();
					}
					
					// check for missing files
					long missingCount = 0;
					if (ignoreMissing == false) {
						if (verbose) {
							verbose("Checking for missing files...");
						}
						FileJournalCursor otherCursor = otherEntryMap.createCursor();
						try {
							while (otherCursor.hasNext()) {
								FileJournalEntry other = otherCursor.nextEntry();
								// Entries already marked not existing in the second journal are
								// not reported as missing.
								if (other.isExisting() == false) {
									continue;
								}
								missingCount++;
								// Marking the entry as not existing makes both the logged line and
								// the delta entry record a removal. Example: the first journal has
								// a and b, the second has a, b and c, all existing; c is left in
								// the map and becomes one missing file.
								other.setExisting(false);
								info(FileJournalUtil.formatEntry(other, null));
								if (deltaJournal != null) {
									deltaJournal.appendEntry(other);
								}
							}
						}
						finally {
							otherCursor.close();
						}
						if (verbose) {
							verbose("Number of missing files: " + missingCount);
						}
					}
					// Missing files are folded into the remove count; with ignoreMissing set,
					// missingCount stays 0.
					removeCount += missingCount;
					
					if (verbose) {
						verbose("Number of insert changes: " + insertCount);
						verbose("Number of update changes: " + updateCount);
						verbose("Number of remove changes: " + removeCount);
						long totalCount = insertCount + updateCount + removeCount;
						verbose("Total number of changes: " + totalCount);
					}
				
				}
				finally {
					// The delta journal is closed only if it was opened, and before the outer
					// finally blocks close the maps.
					if (deltaJournal != null) {
						// flush and close delta journal
						deltaJournal.close();
					}				
				}
				// Reached only when nothing threw; exceptions reach the caller after all resources
				// are closed.
				return true;
			}
			finally {
				otherEntryMap.close();
			}
		}
		finally {
			latestEntryMap.close();
		}
	}

	public String getComparePath() {
		return comparePath;
	}

	public void setComparePath(String comparePath) {
		this.comparePath = comparePath;
	}

	public String getDeltaPath() {
		return deltaPath;
	}

	public void setDeltaPath(String deltaPath) {
		this.deltaPath = deltaPath;
	}

	public boolean isUncompressed() {
		return uncompressed;
	}

	public void setUncompressed(boolean uncompressed) {
		this.uncompressed = uncompressed;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public boolean isSizeOnly() {
		return sizeOnly;
	}

	public void setSizeOnly(boolean sizeOnly) {
		this.sizeOnly = sizeOnly;
	}

	public boolean isChecksum() {
		return checksum;
	}

	public void setChecksum(boolean checksum) {
		this.checksum = checksum;
	}

	public boolean isIgnoreMissing() {
		return ignoreMissing;
	}

	public void setIgnoreMissing(boolean ignoreMissing) {
		this.ignoreMissing = ignoreMissing;
	}

	public boolean isSumOnly() {
		return sumOnly;
	}

	public void setSumOnly(boolean sumOnly) {
		this.sumOnly = sumOnly;
	}
}
