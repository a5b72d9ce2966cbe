/*
 * Sums file lengths over the latest entry per path once the walk is done, and does no work per
 * entry during the walk.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;

import java.util.Iterator;

public class SizeFileJournalWalker extends AbstractFileJournalWalker {

    /**
     * Left empty because the total is read afterwards from the inherited latestEntryMap.
     */
    protected void walkEntry(FileJournalEntry entry, FileJournalEntry old) {
    }

    public long computeFileSizeSum() {
        long sum = 0;
        Iterator iter = latestEntryMap.values().iterator();
        while(iter.hasNext()) {
            FileJournalEntry entry = (FileJournalEntry)iter.next();
            // Entries not marked existing, and lengths of zero or less, add nothing; for example,
            // lengths 10, 0 and 5 sum to 15.
            if(!entry.isExisting()) continue;
            long fileLen = entry.getLength();
            if(fileLen > 0) {
                sum += fileLen;
            }
        }
        return sum;
    }
}
