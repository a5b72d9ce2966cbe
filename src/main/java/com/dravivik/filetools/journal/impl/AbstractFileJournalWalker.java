/*
 * Filters and normalizes a stream of journal entries before passing them to a subclass. Each entry
 * is dropped if its timestamp lies outside the optional start and until dates, or if the filter
 * rejects its original path. Otherwise its path may be rewritten by the replacer, it is counted,
 * and it is recorded as the latest entry for that path. walkEntry then receives the entry together
 * with the one it replaced.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalReplacer;
import com.dravivik.filetools.journal.FileJournalWalker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base of the walkers that stream through the entries of a journal.
 */
public abstract class AbstractFileJournalWalker
    implements FileJournalWalker {

    protected FileJournalFilter filter;
    protected FileJournalReplacer replacer;

    protected Date startDate;
    /**
     * Cached numeric bound; Long.MIN_VALUE when no start date is set, so every timestamp passes.
     */
    protected long startDateMillis;

    protected Date untilDate;
    protected long untilDateMillis;

    /**
     * Keyed by the path after replacement, so entries whose paths map to the same replaced path
     * share one slot.
     */
    protected Map latestEntryMap = new HashMap();
    protected long walkCount;

    public AbstractFileJournalWalker() {
        setStartDate(null);
        setUntilDate(null);
    }

    /** {@inheritDoc} */

    public void walk(FileJournalEntry entry)
        throws Exception {

        // Both bounds are inclusive: a timestamp equal to the start or until time is kept.
        final long time = entry.getTimestamp();
        if (time < startDateMillis) {
            return;
        }
        if (time > untilDateMillis) {
            return;
        }

        String path = entry.getPath();

        {
            final FileJournalFilter pathFilter = filter;

            // The filter sees the original path, before any replacement.
            if (pathFilter != null && !pathFilter.accept(path)) {
                return;
            }
        }

        {
            final FileJournalReplacer pathReplacer = replacer;

            if (pathReplacer != null) {
                final String replaced = pathReplacer.replace(path);

                // Compares references, so the entry is updated only when the replacer returns a
                // different String object.
                if (replaced != path) {
                    path = replaced;
                    entry.setPath(path);
                }
            }
        }

        ++walkCount;

        // old is the previous entry for this path seen in this walk, or null the first time the
        // path appears.
        final FileJournalEntry old = (FileJournalEntry) latestEntryMap.put(path, entry);

        walkEntry(entry, old);
    }

    protected abstract void walkEntry(FileJournalEntry entry, FileJournalEntry old)
        throws Exception;

    /**
     * @return Returns the startDate.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @param startDate
     * The startDate to set.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;

        long millis = Long.MIN_VALUE;

        if (startDate != null) {
            millis = startDate.getTime();
        }

        startDateMillis = millis;
    }

    /**
     * @return Returns the untilDate.
     */
    public Date getUntilDate() {
        return untilDate;
    }

    /**
     * @param untilDate
     * The untilDate to set.
     */
    public void setUntilDate(Date untilDate) {
        this.untilDate = untilDate;

        // Long.MAX_VALUE when unset means no upper limit.
        long millis = Long.MAX_VALUE;

        if (untilDate != null) {
            millis = untilDate.getTime();
        }

        untilDateMillis = millis;
    }

    public FileJournalFilter getFilter() {
        return filter;
    }

    public void setFilter(FileJournalFilter filter) {
        this.filter = filter;
    }

    /**
     * @return Returns the walkCount.
     */
    public long getWalkCount() {
        return walkCount;
    }

    /**
     * @param walkCount
     *            The walkCount to set.
     */
    protected void setWalkCount(long walkCount) {
        this.walkCount = walkCount;
    }

    /**
     * @return Returns the replacer.
     */
    public FileJournalReplacer getReplacer() {
        return replacer;
    }

    /**
     * @param replacer
     *            The replacer to set.
     */
    public void setReplacer(FileJournalReplacer replacer) {
        this.replacer = replacer;
    }
}
