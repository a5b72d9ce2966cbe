/*
 * Lists the newest journal entry for each path as formatted lines through info, after filtering.
 * execute first replays the journal through a LatestFileJournalWalker that fills a FileJournalMap.
 * It then reads that map back through the map's own cursor. Entries are dropped by existence and
 * type, the kept ones are counted per type, and each is printed either at once or after sorting by
 * path. The map and both cursors are closed in finally blocks, so a failure during the walk or the
 * listing still releases them.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ListFileJournalAction extends BaseFileJournalAction
{
	/**
	 * When false, entries whose isExisting is false are skipped. Combined with missingOnly set,
	 * the two checks together reject every entry.
	 */
	private boolean includeMissing;
	private boolean missingOnly;
	private boolean ignoreFiles;
	private boolean ignoreDirs;
	private boolean ignoreLinks;
	private boolean pathOnly;
	/**
	 * If both ascending and descending are set, ascending wins because it is tested first.
	 */
	private boolean ascending;
	private boolean descending;
	
	public boolean execute() throws Exception
	{
		boolean valid = true;

		if (journalPath == null)
		{
			valid = false;
			error("Missing argument: [journalFilePath]");
		}

		if (valid == false)
		{
			return false;
		}

		if (verbose)
		{
			verbose("Loading latest journal entries...");
		}

		FileJournalMap latestEntryMap = createFileJournalMap();
		try
		{
			boolean compareTimestamp = !sequential;

			LatestFileJournalWalker walker = new LatestFileJournalWalker(compareTimestamp, latestEntryMap);
			walker.setStartDate(startDate);
			walker.setUntilDate(untilDate);
			walker.setFilter(filter);
			walker.setReplacer(replacer);

			boolean journalFileMustExist = true;
			FileJournalCursor cursor = createFileJournalCursor(journalFileMustExist);

			try
			{
				walkFileJournal(cursor, walker);
			}
			finally
			{
				cursor.close();
			}

			if (verbose)
			{
				verbose("Number of walked journal entries: " + walker.getWalkCount());
				verbose("Number of latest journal entries: " + latestEntryMap.size());
			}

			if (verbose)
			{
				verbose("Listing journal entry paths...");
			}

			long countFiles = 0;
			long countDirs = 0;
			long countLinks = 0;

			// sorted stays null when neither order is asked for, and the loop below then prints
			// each entry in the map cursor's order instead of buffering it.
			Map sorted = null;
			if (ascending)
			{
				sorted = new TreeMap();
			}
			else if (descending)
			{
				sorted = new TreeMap(new ListDescendingComparator());
			}

			FileJournalCursor latestCursor = latestEntryMap.createCursor();
			try
			{
				while (latestCursor.hasNext())
				{
					FileJournalEntry entry = latestCursor.nextEntry();

					if ((includeMissing == false) && (entry.isExisting() == false))
					{
						continue;
					}

					if ((missingOnly == true) && (entry.isExisting() == true))
					{
						continue;
					}

					byte type = entry.getType();
					// The continue statements inside this switch move to the next pass of the
					// while loop, so an ignored type is neither counted nor listed. A type other
					// than the three known ones is listed but not counted.
					switch (type)
					{
					case FileJournalEntry.TYPE_FILE:
						if (ignoreFiles == true)
						{
							continue;
						}
						countFiles++;
						break;
					case FileJournalEntry.TYPE_DIR:
						if (ignoreDirs == true)
						{
							continue;
						}
						countDirs++;
						break;
					case FileJournalEntry.TYPE_LINK:
						if (ignoreLinks == true)
						{
							continue;
						}
						countLinks++;
						break;
					default:
						break;
					}

					// Counting happens before buffering, so the counts are final even when
					// printing is deferred until after sorting.
					if (sorted == null)
					{
						list(entry);
					}
					else
					{
						// The map is keyed by path, so an entry whose path equals an earlier one
						// replaces it in the sorted output, although both were already counted.
						sorted.put(entry.getPath(), entry);
					}
				}
			}
			finally
			{
				latestCursor.close();
			}

			if (sorted != null)
			{
				Iterator iter = sorted.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry me = (Map.Entry) iter.next();
					FileJournalEntry entry = (FileJournalEntry) me.getValue();
					list(entry);
				}
			}

			// A count is printed only for a type that is not ignored, because an ignored type
			// always counts zero here.
			if ((verbose) && (ignoreFiles == false))
			{
				verbose("Number of files: " + countFiles);
			}

			if ((verbose) && (ignoreDirs == false))
			{
				verbose("Number of directories: " + countDirs);
			}

			if ((verbose) && (ignoreLinks == false))
			{
				verbose("Number of symlinks: " + countLinks);
			}
		}
		finally
		{
			latestEntryMap.close();
		}

		return true;
	}

	protected void list(FileJournalEntry entry)
	{
		// With pathOnly unset, the formatted line also carries the entry type.
		boolean includeType = pathOnly == false;

		String msg = FileJournalUtil.formatEntry(entry, includeType);
		info(msg);
	}

	public boolean isIncludeMissing()
	{
		return includeMissing;
	}

	public void setIncludeMissing(boolean includeMissing)
	{
		this.includeMissing = includeMissing;
	}

	public boolean isMissingOnly()
	{
		return missingOnly;
	}

	public void setMissingOnly(boolean missingOnly)
	{
		this.missingOnly = missingOnly;
	}

	public boolean isIgnoreFiles()
	{
		return ignoreFiles;
	}

	public void setIgnoreFiles(boolean ignoreFiles)
	{
		this.ignoreFiles = ignoreFiles;
	}

	public boolean isIgnoreDirs()
	{
		return ignoreDirs;
	}

	public void setIgnoreDirs(boolean ignoreDirs)
	{
		this.ignoreDirs = ignoreDirs;
	}

	public boolean isIgnoreLinks()
	{
		return ignoreLinks;
	}

	public void setIgnoreLinks(boolean ignoreLinks)
	{
		this.ignoreLinks = ignoreLinks;
	}

	public boolean isPathOnly()
	{
		return pathOnly;
	}

	public void setPathOnly(boolean pathOnly)
	{
		this.pathOnly = pathOnly;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}

	public boolean isDescending()
	{
		return descending;
	}

	public void setDescending(boolean descending)
	{
		this.descending = descending;
	}
}
