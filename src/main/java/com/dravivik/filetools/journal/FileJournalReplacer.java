/*
 * Maps one path string to another through replace.
 */
package com.dravivik.filetools.journal;

public interface FileJournalReplacer {
	public String replace(String path);
}
