/*
 * Checks a journal for timestamps that go backwards. It requires a journal path, then walks the
 * journal with a TestFileJournalWalker limited by dates, filter and replacer. It reports success,
 * or a warning with the count of backward steps. A walk that throws is logged as a failed test and
 * returns false. The cursor is closed in every case.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalCursor;

public class TestFileJournalAction extends BaseFileJournalAction {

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

        TestFileJournalWalker walker = new TestFileJournalWalker();
        walker.setStartDate(startDate);
        walker.setUntilDate(untilDate);
        walker.setFilter(filter);
        walker.setReplacer(replacer);

        boolean journalFileMustExist = true;
        FileJournalCursor cursor = createFileJournalCursor(journalFileMustExist);
        try {
            walkFileJournal(cursor, walker);
            // The count is read only after the whole walk, so it covers every compared pair, and
            // zero means the test passed.
            long invalidTimestampCount = walker.getInvalidTimestampCount();
            if(invalidTimestampCount > 0) {
                info("Test completed with warnings. There are some invalid timestamp sequences!");
                warning("Number of invalid timestamp sequences: " + invalidTimestampCount);
            }
            else {
                info("Test successful.");
            }
            return true;
        }
        catch(Exception e) {
            error("Test failed!");
            error(e);
            return false;
        }
        finally {
            cursor.close();
            if(verbose) {
                verbose("Number of walked journal entries: " + walker.getWalkCount());
            }
        }
    }
}
