/*
 * Combines filters so that a path must be accepted by at least one include filter, when any are
 * given, and by no exclude filter. A null or empty include array lets every path through to the
 * exclude check.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalFilter;

public class MultiFileJournalFilter implements FileJournalFilter
{
	private final FileJournalFilter[] includeArray;
	private final int includeCount;
	
	private final FileJournalFilter[] excludeArray;
	private final int excludeCount;
	
	public MultiFileJournalFilter(
	        FileJournalFilter[] includeArray,
			FileJournalFilter[] excludeArray)
	{
		this.includeArray = includeArray;
		this.includeCount = (includeArray == null) ? 0 : includeArray.length;

		this.excludeArray = excludeArray;
		this.excludeCount = (excludeArray == null) ? 0 : excludeArray.length;
	}

	public boolean accept(String path)
	{
		boolean accept = true;

		if (includeCount > 0)
		{
			accept = false;
			for (int i = 0; i < includeCount; i++)
			{
				if (includeArray[i].accept(path))
				{
					accept = true;
					break;
				}
			}
		}

		// Excludes win over includes. For example, a path accepted by both an include and an
		// exclude filter is rejected.
		if (accept)
		{
			for (int i = 0; i < excludeCount; i++)
			{
				if (excludeArray[i].accept(path))
				{
					accept = false;
					break;
				}
			}
		}

		return accept;
	}
}
