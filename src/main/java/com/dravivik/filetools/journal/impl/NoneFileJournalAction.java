/*
 * Does nothing and always reports success.
 */
package com.dravivik.filetools.journal.impl;

public class NoneFileJournalAction extends AbstractFileJournalAction
{
	public boolean execute() throws Exception
	{
		return true;
	}
}
