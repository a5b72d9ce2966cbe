/*
 * A predicate on a path string, answered by accept.
 */
package com.dravivik.filetools.journal;

public interface FileJournalFilter {
	public boolean accept(String path);
}
