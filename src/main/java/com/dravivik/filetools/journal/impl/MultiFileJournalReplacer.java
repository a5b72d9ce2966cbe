/*
 * Chains replacers in array order, feeding each result to the next, so earlier replacements change
 * what later ones see. The array must be non-null because its length is read at construction.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalReplacer;

public class MultiFileJournalReplacer implements FileJournalReplacer
{
	private final FileJournalReplacer[] array;
	private final int count;
	
	public MultiFileJournalReplacer(FileJournalReplacer[] array)
	{
		this.array = array;
		this.count = array.length;
	}

	public String replace(String path)
	{
		for (int i = 0; i < count; i++)
		{
			path = array[i].replace(path);
		}
		return path;
	}
}
