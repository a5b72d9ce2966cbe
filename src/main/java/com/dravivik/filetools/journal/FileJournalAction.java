/*
 * A single operation run through execute, which returns a boolean or throws.
 */
package com.dravivik.filetools.journal;

public interface FileJournalAction {
	public boolean execute() throws Exception;
}
