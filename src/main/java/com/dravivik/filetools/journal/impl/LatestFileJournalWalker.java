/*
 * Keeps, for each path, the last entry walked. With compareTimestamp set, an entry is skipped when
 * the stored one has a strictly later timestamp, so ties go to the entry walked later.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;

/********************************************************************
 * 
 * walk to collect the latest file journal entry of each path
 * 
 ********************************************************************/
public class LatestFileJournalWalker extends AbstractFileJournalWalker {

    /**
     * When false, every entry replaces whatever is stored for its path.
     */
    private final boolean compareTimestamp;
    private final FileJournalMap latestMap;
    
    public LatestFileJournalWalker(boolean compareTimestamp, FileJournalMap latestEntryMap) {
        this.compareTimestamp = compareTimestamp;
        this.latestMap = latestEntryMap;
    }
    
    protected void walkEntry(FileJournalEntry entry, FileJournalEntry old) throws Exception {

        String path = entry.getPath();
        if (compareTimestamp) {
            FileJournalEntry other = latestMap.get(path);
            // Strictly greater: with a stored timestamp of 100, a new entry at 100 replaces it and
            // one at 99 is skipped.
            if ((other != null) && (other.getTimestamp() > entry.getTimestamp())) {
                return;
            }
        }
        // Writes through to the caller's map, which therefore ends up holding the result.
        latestMap.put(path, entry);
    }
    
}
