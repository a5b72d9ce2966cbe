/*
 * Prints shell commands that recreate the directories and symlinks recorded as latest in a
 * journal. Like the listing action, execute first replays the journal through a
 * LatestFileJournalWalker into a FileJournalMap. It then reads the map back, filters by existence,
 * and collects directories and links into path-sorted maps. All directory commands are printed
 * before any ln -s command, so directories recorded in the journal exist before links are placed
 * in them. Plain files produce no command.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ReconstructFileJournalAction extends BaseFileJournalAction
{
	/**
	 * The setters keep unix and windows exclusive when one of them is set true. Setting the active
	 * one to false leaves both false, and then no command is generated at all.
	 */
	private boolean unix = true;
	private boolean windows;

	private boolean ignoreLinks;
	private boolean includeMissing;
	private boolean missingOnly;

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
				verbose("Generating commands...");
			}

			// A local copy, so that forcing link skipping in Windows-only mode leaves the
			// configured field unchanged. Only generateSymlink's unix branch can emit a link
			// command.
			boolean ignoreLinks = this.ignoreLinks;
			if ((windows == true) && (unix == false))
			{
				ignoreLinks = true;
			}

			// TreeMap orders paths as strings, so a parent such as "a" sorts before "a/b" and its
			// mkdir is printed first.
			Map sortedDirs = new TreeMap();
			Map sortedLinks = new TreeMap();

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
					switch (type)
					{
					case FileJournalEntry.TYPE_DIR:
						sortedDirs.put(entry.getPath(), entry);
						break;
					case FileJournalEntry.TYPE_LINK:
						if (ignoreLinks == true)
						{
							continue;
						}
						sortedLinks.put(entry.getPath(), entry);
						break;
					default:
						break;
					}
				}
			}
			finally
			{
				latestCursor.close();
			}

			long countDirs = 0;
			if (sortedDirs != null)
			{
				Iterator iter = sortedDirs.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry me = (Map.Entry) iter.next();
					FileJournalEntry entry = (FileJournalEntry) me.getValue();

					// A directory with an empty path yields no command and is not counted.
					if (generateDirectory(entry))
					{
						countDirs++;
					}
				}
			}

			long countLinks = 0;
			if ((sortedLinks != null) && (ignoreLinks == false))
			{
				Iterator iter = sortedLinks.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry me = (Map.Entry) iter.next();
					FileJournalEntry entry = (FileJournalEntry) me.getValue();

					if (generateSymlink(entry))
					{
						countLinks++;
					}
				}
			}

			if (verbose)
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

	protected boolean generateDirectory(FileJournalEntry entry)
	{
		String command = null;

		if (unix)
		{
			String dirPath = entry.getPath();
			if ((dirPath != null) && (dirPath.length() > 0))
			{
				// Backslashes become forward slashes for the Unix shell; the Windows branch below
				// does the reverse.
				dirPath = dirPath.replace('\\', '/');

				command = "mkdir " + FileJournalUtil.formatEscapePath(dirPath);
			}
		}
		else if (windows)
		{
			String dirPath = entry.getPath();
			if ((dirPath != null) && (dirPath.length() > 0))
			{
				dirPath = dirPath.replace('/', '\\');

				command = "md " + FileJournalUtil.formatEscapePath(dirPath);
			}
		}

		if (command == null)
		{
			return false;
		}

		info(command);

		return true;
	}

	protected boolean generateSymlink(FileJournalEntry entry)
	{
		String command = null;

		if (unix)
		{
			String linkPath = entry.getPath();
			String linkTarget = entry.getLinkTarget();

			// Both the link path and its target must be non-empty; otherwise the link is skipped
			// and not counted.
			if ((linkPath != null) && (linkPath.length() > 0) && (linkTarget != null)
					&& (linkTarget.length() > 0))
			{
				linkPath = linkPath.replace('\\', '/');
				linkTarget = linkTarget.replace('\\', '/');

				// ln -s takes the target first and the link path second, each escaped by
				// formatEscapePath. For example, target "../data" and path "x/link" produce the
				// command that creates x/link pointing at ../data.
				command = "ln -s " + FileJournalUtil.formatEscapePath(linkTarget) + " "
						+ FileJournalUtil.formatEscapePath(linkPath);
			}
		}

		if (command == null)
		{
			return false;
		}

		info(command);

		return true;
	}

	public boolean isWindows()
	{
		return windows;
	}

	public void setWindows(boolean windows)
	{
		// Setting windows also clears unix, because generateDirectory tests unix first and would
		// otherwise still emit Unix commands.
		this.windows = windows;
		if (windows)
		{
			this.unix = false;
		}
	}

	public boolean isUnix()
	{
		return unix;
	}

	public void setUnix(boolean unix)
	{
		this.unix = unix;
		if (unix)
		{
			this.windows = false;
		}
	}

	public boolean isIgnoreLinks()
	{
		return ignoreLinks;
	}

	public void setIgnoreLinks(boolean ignoreLinks)
	{
		this.ignoreLinks = ignoreLinks;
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
}
