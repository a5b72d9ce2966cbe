/*
 * Counts the places in a journal walk where an entry's timestamp is earlier than the old entry it
 * is paired with.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;

public class TestFileJournalWalker extends AbstractFileJournalWalker {

    private long invalidTimestampCount;

    public TestFileJournalWalker() {
    }

    protected void walkEntry(FileJournalEntry entry, FileJournalEntry old) {
        // With no old entry there is nothing to compare; equal times are valid, so 100 then 100
        // adds nothing and 100 then 99 adds one.
        if(old != null && entry != null) {
            long oldTime = old.getTimestamp();
            long newTime = entry.getTimestamp();
            if(newTime < oldTime) {
                invalidTimestampCount++;
            }
        }
    }

    public long getInvalidTimestampCount() {
        return invalidTimestampCount;
    }
}
