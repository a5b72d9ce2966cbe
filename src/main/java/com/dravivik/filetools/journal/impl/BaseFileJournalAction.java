package com.dravivik.filetools.journal.impl;

import java.util.Date;

/**
 * Base of the actions that walk a journal, holding the time range of the
 * entries to walk.
 */
public abstract class BaseFileJournalAction extends AbstractFileJournalAction {
	protected Date startDate;
	protected Date untilDate;

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setUntilDate(Date untilDate) {
		this.untilDate = untilDate;
	}
}
