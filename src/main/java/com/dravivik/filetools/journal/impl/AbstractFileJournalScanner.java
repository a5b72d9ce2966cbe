/*
 * Records scan results as journal entries and holds the state that concrete scanners share. New
 * entries pass through appendEntry, which counts each one as an insert, update or remove and
 * buffers it. The buffer is written to the journal in batches by flushNewEntries. MD5 checksums
 * are computed through one reusable buffer and digest, and checkMissingFiles compares the
 * latest-entry map with the set of paths a scan visited to record files that have vanished. The
 * journal must be set before any flush, and the latest-entry map before checkMissingFiles.
 * Messages go to the configured Logger, or to the console when none is set.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalMap;
import com.dravivik.filetools.journal.FileJournalReplacer;
import com.dravivik.filetools.journal.FileJournalScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base of the scanners that record a directory tree in a journal.
 */
public abstract class AbstractFileJournalScanner
    implements FileJournalScanner {

    protected static final String MD5_ALGORITHM = "MD5";
    protected static final int MD5_LENGTH = 16;

    protected Logger logger = null;

    private FileJournal journal;
    protected boolean verbose = false;
    protected boolean debug = false;
    protected boolean dryRun = false;
    protected boolean followSymlinks = false;
    protected boolean ignoreMissing = false;
    protected boolean ignoreErrors = false;
    protected FileJournalFilter scanFilter;
    protected FileJournalFilter includeFilter;
    protected FileJournalReplacer replacer;
    protected FileJournalComparator comparator;

    /**
     * Batch size for journal writes: appendEntry flushes once the buffer holds this many entries,
     * so with 100 the hundredth buffered entry triggers a write, and with 1 or less every entry is
     * written at once.
     */
    private int flushThreshold = 100;

    /**
     * 16 MiB, which is 16,777,216 bytes, allocated once per scanner in the constructor and reused
     * for every checksum.
     */
    private int md5BufferSize = 1024 * 1024 * 16;

    private byte[] md5Buffer;
    private MessageDigest md5Digest;

    /**
     * Latest known entry per path; checkMissingFiles walks it to find recorded files that no
     * longer exist.
     */
    protected FileJournalMap latestEntryMap;

    /**
     * Entries waiting to be written; they stay here until the threshold is reached or
     * flushNewEntries is called.
     */
    private List newEntryList = new LinkedList();

    private long insertCount;
    private long updateCount;
    private long removeCount;

    /**
     * Fails if the MD5 algorithm is not available from the platform's MessageDigest providers.
     */
    public AbstractFileJournalScanner()
        throws Exception {

        md5Buffer = new byte[md5BufferSize];
        md5Digest = MessageDigest.getInstance(MD5_ALGORITHM);
    }

    /**
     * An existing entry counts as an update only if the previous entry also existed, so a file
     * that reappears after removal counts as an insert. Counting happens before the dry-run check,
     * so dry runs still report totals but write nothing.
     */
    protected void appendEntry(FileJournalEntry entry, FileJournalEntry old)
        throws IOException {

        if (entry.isExisting()) {
            if (old != null && old.isExisting()) {
                ++updateCount;
            } else {
                ++insertCount;
            }
        } else {
            ++removeCount;
        }

        if (dryRun) {
            return;
        }

        newEntryList.add(entry);

        if (newEntryList.size() >= flushThreshold) {
            flushNewEntries();
        }
    }

    /**
     * Appends each buffered entry to the journal in order, then empties the buffer and flushes the
     * journal. An empty buffer returns without touching the journal.
     */
    protected void flushNewEntries()
        throws IOException {

        int count = newEntryList.size();
        if (count < 1) {
            return;
        }

        if (verbose) {
            verbose("Flushing " + count + " entries.");
        }

        for (final Iterator i = newEntryList.iterator(); i.hasNext();) {
            final FileJournalEntry entry = (FileJournalEntry) i.next();

            journal.appendEntry(entry);
        }

        // Clearing before the journal flush means entries already appended are not appended twice
        // if journal.flush() throws.
        newEntryList.clear();
        journal.flush();
    }

    protected long timestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Locks the shared buffer so that concurrent calls do not overwrite each other's read data.
     */
    protected byte[] computeMd5Checksum(File file, long fileLen)
        throws IOException {
        synchronized (md5Buffer) {
            return computeMd5Checksum(file, fileLen, md5Buffer);
        }
    }

    /**
     * Returns the 16-byte digest, or null when the number of bytes read differs from fileLen. For
     * example, with fileLen 10 and a file that now holds 12 bytes, total reaches 12, and since 12
     * != 10 the result is null.
     */
    protected byte[] computeMd5Checksum(File file, long fileLen, byte[] buf)
        throws IOException {

        final FileInputStream fis = new FileInputStream(file);
        try {
            // The digest is an instance field shared across calls, so state left by an earlier
            // call must be cleared first.
            md5Digest.reset();
            {
                long total = 0;

                for (;;) {
                    final int n = fis.read(buf);
                    if (n < 0) {
                        break;
                    }

                    md5Digest.update(buf, 0, n);

                    total += n;
                    // Stops once more bytes than expected have been read; the file has grown, and
                    // the length check below rejects it.
                    if (total > fileLen) {
                        break;
                    }
                }

                if (total != fileLen) {
                    return null;
                }
            }

            final byte[] md5 = md5Digest.digest();
            if (md5.length != MD5_LENGTH) {
                throw new IllegalStateException("Invalid MD5 checksum length: "
                        + md5.length
                        + " != "
                        + MD5_LENGTH);
            }

            return md5;
        } finally {
            fis.close();
        }
    }

    /**
     * Marks as removed every existing entry in the latest-entry map whose path is not in done, is
     * accepted by the include filter and is absent on disk. Returns how many entries were marked.
     */
    protected long checkMissingFiles(Set done)
        throws IOException {

        final FileJournalReplacer pathReplacer = replacer;

        // Map entries carry replaced paths, so the visited paths are passed through the same
        // replacer before they are compared.
        if (pathReplacer != null) {
            final Set doneReplaced = new HashSet();
            for (final Iterator iter = done.iterator(); iter.hasNext();) {
                doneReplaced.add(pathReplacer.replace((String) iter.next()));
            }

            done = doneReplaced;
        }

        long missingCount = 0;

        final FileJournalCursor latestCursor = latestEntryMap.createCursor();
        try {
            while (latestCursor.hasNext()) {
                final FileJournalEntry entry = latestCursor.nextEntry();

                // Entries already recorded as removed are not removed again.
                if (!entry.isExisting()) {
                    continue;
                }

                final String path = entry.getPath();

                if (path == null || path.length() < 1 || done.contains(path)) {
                    continue;
                }

                final FileJournalFilter pathFilter = includeFilter;
                if (pathFilter != null && !pathFilter.accept(path)) {
                    if (debug) {
                        debug("Excluded: " + path);
                    }

                    continue;
                }

                final long timestamp = timestamp();
                {
                    final File file = new File(path);
                    // A path the scan did not visit may still exist, for example one outside the
                    // scanned tree, so only files really gone from disk are marked.
                    if (file.exists()) {
                        // it exists after all
                        continue;
                    }
                }

                // The map's own entry object is changed in place and then appended as the removal
                // record.
                entry.setTimestamp(timestamp);
                entry.setExisting(false);

                info(FileJournalUtil.formatEntry(entry, null));
                // Passing null as the previous entry means the non-existing entry always counts as
                // a remove.
                appendEntry(entry, null);

                ++missingCount;
            }
        } finally {
            latestCursor.close();
        }

        return missingCount;
    }

    /**
     * Carries timestamps from the previous entry into the new one, keeping the earliest creation
     * time and the latest access time. For example, a new creation time of 200 and an old one of
     * 100 from an existing entry gives 100.
     */
    protected void mergeEntry(FileJournalEntry temp, FileJournalEntry old) {
        if (old == null) {
            return;
        }

        long time = temp.getCreationTime();
        long oldTime = old.getCreationTime();
        // The || binds last, so an unknown new time always takes the old value, even when that
        // value is NO_DATE or comes from a removed entry. The comparison applies only when both
        // are known and the old entry existed.
        if (time == FileJournalEntry.NO_DATE || oldTime < time && oldTime != FileJournalEntry.NO_DATE && old.isExisting()) {
            temp.setCreationTime(oldTime);
        }

        time = temp.getLastAccessed();
        oldTime = old.getLastAccessed();
        if (time == FileJournalEntry.NO_DATE || oldTime > time && oldTime != FileJournalEntry.NO_DATE && old.isExisting()) {
            temp.setLastAccessed(oldTime);
        }
    }

    /**
     * Without a logger, info, verbose and debug all print to standard output whatever the flags
     * say, so callers check verbose or debug first.
     */
    protected void info(String s) {
        final Logger log = logger;
        if (log != null) {
            log.info(s);
        } else {
            System.out.println(s);
        }
    }

    protected void verbose(String s) {
        final Logger log = logger;
        if (log != null) {
            log.fine(s);
        } else {
            System.out.println(s);
        }
    }

    protected void debug(String s) {
        final Logger log = logger;
        if (log != null) {
            log.finer(s);
        } else {
            System.out.println(s);
        }
    }

    protected void error(String s) {
        final Logger log = logger;
        if (log != null) {
            log.severe(s);
        } else {
            System.err.println(s);
        }
    }

    /**
     * The stack trace is written only in debug mode; otherwise only the exception's string form is
     * printed.
     */
    protected void error(Throwable e) {
        if (e == null) {
            return;
        }

        final Logger log = logger;
        if (log != null) {
            log.severe("Error: " + e);

            if (debug) {
                log.log(Level.SEVERE, e.getMessage(), e);
            }
        } else {
            System.err.println("Error: " + e);

            if (debug) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * @return Returns the ignoreMissing.
     */
    public boolean isIgnoreMissing() {
        return ignoreMissing;
    }

    /**
     * @param ignoreMissing
     * The ignoreMissing to set.
     */
    public void setIgnoreMissing(boolean ignoreMissing) {
        this.ignoreMissing = ignoreMissing;
    }

    /**
     * @return Returns the ignoreErrors.
     */
    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    /**
     * @param ignoreErrors
     * The ignoreErrors to set.
     */
    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    /**
     * @return Returns the verbose.
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * @param verbose
     * The verbose to set.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * @return Returns the dryRun.
     */
    public boolean isDryRun() {
        return dryRun;
    }

    /**
     * @param dryRun
     * The dryRun to set.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * @return Returns the followSymlinks.
     */
    public boolean isFollowSymlinks() {
        return followSymlinks;
    }

    /**
     * @param followSymlinks
     * The followSymlinks to set.
     */
    public void setFollowSymlinks(boolean followSymlinks) {
        this.followSymlinks = followSymlinks;
    }

    /**
     * @return Returns the flushThreshold.
     */
    public int getFlushThreshold() {
        return flushThreshold;
    }

    /**
     * @param flushThreshold
     *            The flushThreshold to set.
     */
    public void setFlushThreshold(int flushThreshold) {
        this.flushThreshold = flushThreshold;
    }

    /** {@inheritDoc} */

    public FileJournalFilter getScanFilter() {
        return scanFilter;
    }

    /** {@inheritDoc} */

    public void setScanFilter(FileJournalFilter scanFilter) {
        this.scanFilter = scanFilter;
    }

    /** {@inheritDoc} */

    public FileJournalFilter getIncludeFilter() {
        return includeFilter;
    }

    /** {@inheritDoc} */

    public void setIncludeFilter(FileJournalFilter filter) {
        this.includeFilter = filter;
    }

    /**
     * @return Returns the debug.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @param debug
     *            The debug to set.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * @return Returns the insertCount.
     */
    public long getInsertCount() {
        return insertCount;
    }

    /**
     * @param insertCount
     *            The insertCount to set.
     */
    protected void setInsertCount(long insertCount) {
        this.insertCount = insertCount;
    }

    /**
     * @return Returns the updateCount.
     */
    public long getUpdateCount() {
        return updateCount;
    }

    /**
     * @param updateCount
     *            The updateCount to set.
     */
    protected void setUpdateCount(long updateCount) {
        this.updateCount = updateCount;
    }

    /**
     * @return Returns the removeCount.
     */
    public long getRemoveCount() {
        return removeCount;
    }

    /**
     * @param removeCount
     *            The removeCount to set.
     */
    protected void setRemoveCount(long removeCount) {
        this.removeCount = removeCount;
    }

    public FileJournalMap getLatestEntryMap() {
        return latestEntryMap;
    }

    public void setLatestEntryMap(FileJournalMap latestEntryMap) {
        this.latestEntryMap = latestEntryMap;
    }

    public FileJournal getJournal() {
        return journal;
    }

    public void setJournal(FileJournal journal) {
        this.journal = journal;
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

    /**
     * @return Returns the comparator.
     */
    public FileJournalComparator getComparator() {
        return comparator;
    }

    /**
     * @param comparator
     *            The comparator to set.
     */
    public void setComparator(FileJournalComparator comparator) {
        this.comparator = comparator;
    }

    /**
     * @return Returns the logger.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Sets the logger.
     * @param logger
     *            The logger to set.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
