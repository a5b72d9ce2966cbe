/*
 * Loads the per-path entries of one journal into a map, then groups existing, non-empty entries
 * that have an MD5 checksum by length and checksum to find duplicate files. Without a remove
 * filter each group is listed with its paths. With a filter, findDuplicates turns matching paths
 * into rm or erase commands, but only for groups where at least one copy is kept. The commands
 * from all groups are sorted and logged at the end, while empty files are only counted.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Duplicates action searches for duplicate files and lists them in the output.
 * 
 */
public class DuplicatesFileJournalAction extends BaseFileJournalAction {
	/**
	 * When null, groups are listed; when set, only the sorted remove commands are logged.
	 */
	private FileJournalFilter removeFilter;
	/**
	 * Unix-style commands are the default, and setWindows(true) switches them off.
	 */
	private boolean unix = true;
	private boolean windows;

	public DuplicatesFileJournalAction() {
		super();
	}

	protected static class DupKey {
		/**
		 * Two entries are duplicates only when both the length and the MD5 bytes are equal.
		 */
		private final long len;
		private final byte[] md5;

		public DupKey(long len, byte[] md5) {
			super();
			this.len = len;
			this.md5 = md5;
		}

		public boolean equals(Object obj) {
			if (obj != null && obj instanceof DupKey) {
				DupKey dup = (DupKey) obj;
				if (dup.len != this.len) {
					return false;
				}
				if (Arrays.equals(dup.md5, this.md5) == false) {
					return false;
				}
				return true;
			}
			return false;
		}

		public int hashCode() {
			// Sum of the two part hashes. Example: length 5 hashes to 5 and MD5 bytes {1, 2} hash
			// to (31 * 1 + 1) * 31 + 2 = 994, giving 999. Equal keys always hash equally because
			// both parts follow equals.
			return hashCode(this.md5) + hashCode(this.len);
		}
		
		private static int hashCode(long value) {
			// Folds the high 32 bits into the low ones, so lengths beyond the int range still
			// spread.
			return (int)(value ^ (value >>> 32));
		}

		private static int hashCode(byte[] bytes) {
			// A null array hashes to 0; execute never builds a key with a null checksum.
			if (bytes == null) {
				return 0;
			}
			int result = 1;
			int len = bytes.length;
			for (int i = 0; i < len; i++) result = 31 * result + bytes[i];
			return result;
		}
	}

	/**
	 * Run the action.
	 * 
	 */
	public boolean execute() throws Exception {
		// check arguments
		boolean valid = true;
		if (journalPath == null) {
			valid = false;
			error("Missing argument: [journalFilePath]");
		}
		if (valid == false) {
			return false;
		}

		if (verbose) {
			verbose("Loading latest journal entries...");
		}

		FileJournalMap latestEntryMap = createFileJournalMap();
		try {
			// walk first journal
			boolean compareTimestamp = sequential != true;
			LatestFileJournalWalker walker = new LatestFileJournalWalker(compareTimestamp, latestEntryMap);
			walker.setStartDate(startDate);
			walker.setUntilDate(untilDate);
			walker.setFilter(filter);
			walker.setReplacer(replacer);

			// open cursor
			boolean journalFileMustExist = true;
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
				verbose("Searching journal entries for duplicate files...");
			}
			long emptyCount = 0;
			Map checkMap = new HashMap();
			Map dupMap = new HashMap();
			FileJournalCursor latestCursor = latestEntryMap.createCursor();
			try {
				while (latestCursor.hasNext()) {
					FileJournalEntry entry = latestCursor.nextEntry();
					if (entry.isExisting() == false) {
						continue;
					}
					long len = entry.getLength();
					// Deleted entries and those with a negative length are skipped; zero-length
					// files are counted but never grouped.
					if (len < 0) {
						continue;
					}
					if (len == 0) {
						emptyCount++;
						continue;
					}
					byte[] md5 = entry.getMd5Checksum();
					// Entries without a checksum cannot be matched, so they are left out.
					if (md5 == null) {
						continue;
					}
					DupKey key = new DupKey(len, md5);
					// The first entry for a key waits in checkMap; the second creates a group list
					// holding both, and later ones are appended. Example: three equal files give
					// one group of three, so dupMap.size() counts groups, not files.
					FileJournalEntry val = (FileJournalEntry) checkMap.get(key);
					if (val == null) {
						checkMap.put(key, entry);
						continue;
					}
					List list = (List) dupMap.get(key);
					if (list == null) {
						list = new LinkedList();
						list.add(val);
						dupMap.put(key, list);
					}
					list.add(entry);
				}
			}
			finally {
				latestCursor.close();
			}		
			if (verbose) {
				verbose("Number of empty files: " + emptyCount);
			}
			if (verbose) {
				verbose("Number of duplicates: " + dupMap.size());
			}
			// Group numbers follow HashMap iteration order, which is unspecified.
			int index = 0;
			// Shared by every findDuplicates call, which clears it first.
			List removeList = new ArrayList();
			List commandList = new LinkedList();
			for (Iterator iter = dupMap.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry mapEntry = (Map.Entry)iter.next();
				DupKey key = (DupKey)mapEntry.getKey();
				List list = (List)mapEntry.getValue();
				findDuplicates(index, key, list, removeList, commandList);
				index++;
			}
			if (verbose && removeFilter != null) {
				int removeCount = commandList.size();
				verbose("Number of remove commands: " + removeCount);
			}
			if (removeFilter != null) {
				// sort commands
				Set sortedCommands = new TreeSet();
				sortedCommands.addAll(commandList);
				// show commands to delete duplicates
				for (Iterator iter = sortedCommands.iterator(); iter.hasNext(); ) {
					String command = (String)iter.next();
					info(command);
				}
			}
		}
		finally {
			latestEntryMap.close();
		}
		return true;
	}

	/**
	 * Find duplicate files and append remove commands to the command list.
	 * 
	 * @param index
	 *            duplicate list index
	 * @param key
	 *            duplicate key containing file length and md5
	 * @param list
	 *            list of duplicate entries
	 * @param removeList
	 *            reusable remove list for processing list of duplicates
	 * @param commandList
	 *            command list for displaying remove commands
	 */
	protected void findDuplicates(int index, DupKey key, List list, List removeList, List commandList) {
		// Clears entries left over from the previous group.
		removeList.clear();
		if (removeFilter == null) {
			info("Duplicates #" + index + ":");
		}
		boolean others = false;
		for (Iterator entryIter = list.iterator(); entryIter.hasNext(); ) {
			FileJournalEntry entry = (FileJournalEntry)entryIter.next();
			if (removeFilter == null) {
				info("Duplicate: " + entry.getPath());
				continue;
			}
			// Example: in a group of three where the filter accepts two paths, two remove commands
			// are made; if it accepts all three, others stays false and none are made.
			if (removeFilter.accept(entry.getPath())) {
				// add entry to remove list
				removeList.add(entry);
			}
			else {
				// keep other entry
				others = true;
			}
		}
		
		// Keeps at least one copy of every group: commands are made only when some paths match and
		// some do not.
		if (removeFilter == null || removeList.isEmpty() == true || others == false) {
			removeList.clear();
			return;
		}
		for (Iterator removeIter = removeList.iterator(); removeIter.hasNext(); ) {
			FileJournalEntry entry = (FileJournalEntry)removeIter.next();
			// show remove command
			String command = null;
			// Example: unix mode turns dir\a.txt into dir/a.txt before escaping, and windows mode
			// does the reverse. Null or empty paths, or both modes off, give no command.
			if (unix) {
				String filePath = entry.getPath();
				if (filePath != null && filePath.length() > 0) {
					filePath = filePath.replace('\\', '/');
					command = "rm " + FileJournalUtil.formatEscapePath(filePath);
				}
			}
			else if (windows) {
				String filePath = entry.getPath();
				if (filePath != null && filePath.length() > 0) {
					filePath = filePath.replace('/', '\\');
					command = "erase " + FileJournalUtil.formatEscapePath(filePath);
				}
			}
			if (command == null) {
				continue;
			}
			commandList.add(command);
		}
	}

	public FileJournalFilter getRemoveFilter() {
		return removeFilter;
	}

	public void setRemoveFilter(FileJournalFilter removeFilter) {
		this.removeFilter = removeFilter;
	}

	public boolean isWindows() {
		return windows;
	}

	public void setWindows(boolean windows) {
		this.windows = windows;
		// Setting true clears unix, but setting false leaves unix unchanged, so both flags can end
		// up false and no commands are made.
		if (windows) {
			this.unix = false;
		}
	}

	public boolean isUnix() {
		return unix;
	}

	public void setUnix(boolean unix) {
		this.unix = unix;
		// Mirror of setWindows: true clears windows, and false leaves it as it is.
		if (unix) {
			this.windows = false;
		}
	}
}
