/*
 * Merges the entries of several journals into one cursor. Each journal gets a wrapper in a doubly
 * linked list that holds its open cursor and one entry read ahead. jump picks the wrapper whose
 * buffered entry comes next, stores that entry as the pending result, and then refills or unlinks
 * the wrapper. nextEntry hands out the pending entry and calls jump again, so the lookahead always
 * sits one step ahead of what callers have seen. Wrappers whose cursors run dry are removed and
 * their cursors closed.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MultiFileJournalCursor implements FileJournalCursor
{
	// keep track on wrapper objects
	protected static class FileJournalWrapper
	{
		protected FileJournalWrapper prev;
		protected FileJournalWrapper next;

		protected FileJournal journal;
		protected FileJournalCursor cursor;
		protected FileJournalEntry entry;
	}

	private final boolean sequential;

	private Map journalWrapperMap;

	private FileJournalWrapper first;
	private FileJournalWrapper last;

	// current result
	private FileJournalEntry current;
	/**
	 * Wrapper that produced current. A disposed wrapper keeps its journal field, so getJournal
	 * still answers after that journal's cursor is exhausted.
	 */
	private FileJournalWrapper wrapper;

	// next result
	private FileJournalEntry nextEntry;
	private FileJournalWrapper nextWrapper;

	public MultiFileJournalCursor(FileJournal[] fileJournals, boolean sequential) throws IOException
	{
		this.sequential = sequential;

		journalWrapperMap = new HashMap();

		boolean success = false;
		try
		{
			for (int i = 0; i < fileJournals.length; i++)
			{
				FileJournal journal = fileJournals[i];

				FileJournalWrapper wrapper = new FileJournalWrapper();
				wrapper.journal = journal;

				journalWrapperMap.put(journal, wrapper);

				wrapper.prev = last;
				if (last == null)
				{
					first = wrapper;
				}
				else
				{
					last.next = wrapper;
				}
				last = wrapper;

				FileJournalCursor cursor = journal.createCursor();
				wrapper.cursor = cursor;

				// An empty journal is unlinked and its cursor closed straight away, so jump never
				// meets a linked wrapper without an entry.
				if (cursor.hasNext())
				{
					wrapper.entry = cursor.nextEntry();
				}
				else
				{
					disposeWrapper(wrapper);
				}
			}

			jump();

			success = true;
		}
		finally
		{
			// If opening or reading a cursor throws, close releases the cursors of the journals
			// already linked.
			if (success == false)
			{
				close();
			}
		}
	}

	public boolean hasNext() throws IOException
	{
		return nextEntry != null;
	}

	/**
	 * Once all journals are drained, nextEntry keeps returning null.
	 */
	public FileJournalEntry nextEntry() throws IOException
	{
		current = nextEntry;

		wrapper = nextWrapper;

		jump();

		return current;
	}

	public FileJournalEntry getEntry()
	{
		return current;
	}

	public FileJournal getJournal()
	{
		FileJournalWrapper wrapper = this.wrapper;
		return (wrapper == null ? null : wrapper.journal);
	}

	public void close() throws IOException
	{
		nextEntry = null;
		nextWrapper = null;

		FileJournalWrapper nw;
		// nw is saved first because disposeWrapper clears wrapper.next.
		for (FileJournalWrapper wrapper = first; wrapper != null; wrapper = nw)
		{
			nw = wrapper.next;
			disposeWrapper(wrapper);
		}
	}

	private void disposeWrapper(FileJournalWrapper wrapper)
	{
		// The first and last checks let a wrapper that is already unlinked be disposed again
		// without corrupting the list.
		if (wrapper.next == null)
		{
			if (wrapper == last)
			{
				last = wrapper.prev;
			}
		}
		else
		{
			wrapper.next.prev = wrapper.prev;
		}

		if (wrapper.prev == null)
		{
			if (wrapper == first)
			{
				first = wrapper.next;
			}
		}
		else
		{
			wrapper.prev.next = wrapper.next;
		}
		wrapper.prev = null;
		wrapper.next = null;

		FileJournalCursor cursor = wrapper.cursor;
		if (cursor != null)
		{
			try
			{
				// A failing close is printed and ignored so that the remaining cursors still get
				// closed.
				cursor.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void jump() throws IOException
	{
		FileJournalEntry bestEntry = null;
		FileJournalWrapper bestWrapper = null;

		if (sequential)
		{
			// sequential retrieval: take first item
			FileJournalWrapper wrapper = first;
			if (wrapper != null)
			{
				bestWrapper = wrapper;
				bestEntry = wrapper.entry;
			}
		}
		else
		{
			// timestamp retrieval: take oldest item
			FileJournalWrapper wrapper = first;
			long bestTime = Long.MIN_VALUE;
			while (wrapper != null)
			{
				FileJournalEntry entry = wrapper.entry;

				long time = entry.getTimestamp();

				// Strict less-than keeps the earlier wrapper when timestamps are equal. Example:
				// if A holds times 5 and 9 and B holds 7, the results come out as 5 from A, 7 from
				// B, then 9 from A.
				if ((bestEntry == null) || (time < bestTime))
				{
					bestTime = time;
					bestEntry = entry;
					bestWrapper = wrapper;
				}

				wrapper = wrapper.next;
			}
		}

		nextEntry = bestEntry;
		nextWrapper = bestWrapper;

		if (bestEntry == null)
		{
			return;
		}

		// read next entry
		FileJournalCursor bestCursor = bestWrapper.cursor;
		if (bestCursor.hasNext())
		{
			bestWrapper.entry = bestCursor.nextEntry();
		}
		else
		{
			bestWrapper.entry = null;
			disposeWrapper(bestWrapper);
		}
	}
}
