/*
 * Reports the total byte size of the files the journal records as existing. It first requires a
 * journal path, then configures a SizeFileJournalWalker with the date range, filter and replacer
 * and walks the journal through a cursor. The finally block closes the cursor and logs the sum, so
 * a total is printed even when the walk fails.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalCursor;

public class SizeFileJournalAction extends BaseFileJournalAction {

    public boolean execute() throws Exception {
        boolean valid = true;
        if(journalPath == null) {
            valid = false;
            error("Missing argument: [journalPath]");
        }
        if(!valid) return false;

        if(verbose) {
            verbose("Test: " + journalPath);
        }

        SizeFileJournalWalker walker = new SizeFileJournalWalker();
        walker.setStartDate(startDate);
        walker.setUntilDate(untilDate);
        walker.setFilter(filter);
        walker.setReplacer(replacer);

        boolean journalFileMustExist = true;
        FileJournalCursor cursor = createFileJournalCursor(journalFileMustExist);
        try {
            walkFileJournal(cursor, walker);
            return true;
        }
        catch(Exception e) {
            error(e);
            return false;
        }
        finally {
            cursor.close();
            if(verbose) {
                verbose("Number of walked journal entries: " + walker.getWalkCount());
            }
            long fileSizeSum = walker.computeFileSizeSum();
            info("Total size: " + fileSizeSum + " bytes");
        }
    }
}
