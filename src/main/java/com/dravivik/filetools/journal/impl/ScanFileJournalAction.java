package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalMap;
import com.dravivik.filetools.journal.j14.FileJournalScannerJ14;

import java.io.File;

/**
 * Scans basePath against the latest journal entries and records each detected change in the
 * journal at journalPath.
 */
public class ScanFileJournalAction extends AbstractFileJournalAction {

    private static final String JAVA17_IMPL_CLASS = "com.dravivik.filetools.journal.j17.FileJournalScannerJ17";

    private String basePath;
    private boolean java14;
    private boolean java17;
    private boolean summary;
    private boolean dryRun;
    private boolean sizeOnly;
    private boolean sumOnly;
    private boolean checksum;
    private boolean followSymlinks;
    private boolean ignoreMissing;
    private boolean ignoreErrors;
    private boolean uncompressed;
    private FileJournalFilter scanFilter;

    /**
     * Both required arguments are checked before returning, so one run reports every missing
     * argument.
     */
    public boolean execute() throws Exception {
        boolean valid = true;
        if(basePath == null) {
            valid = false;
            error("Missing argument: [basePath]");
        }
        if(journalPath == null) {
            valid = false;
            error("Missing argument: [journalPath]");
        }
        if(!valid) return false;

        if(verbose) {
            verbose("Loading latest journal entries...");
        }

        FileJournalMap latestEntryMap = createFileJournalMap();
        try {
            // The walker compares timestamps only when the journal is not flagged sequential.
            boolean compareTimestamp = !sequential;
            LatestFileJournalWalker walker = new LatestFileJournalWalker(compareTimestamp, latestEntryMap);

            // Unlike the size and test actions, this action accepts a journal file that does not
            // exist yet.
            boolean journalFileMustExist = false;
            FileJournalCursor cursor = createFileJournalCursor(journalFileMustExist);
            try {
                walkFileJournal(cursor, walker);
            }
            finally {
                cursor.close();
            }

            if(verbose) {
                verbose("Number of walked journal entries: " + walker.getWalkCount());
                verbose("Number of latest journal entries: " + latestEntryMap.size());
            }

            FileJournalComparator comparator = new FileJournalComparator();
            comparator.setSizeOnly(sizeOnly);
            comparator.setSumOnly(sumOnly);
            comparator.setChecksum(checksum);

            // A null scanner means the explicitly requested Java 1.7 scanner failed to load, and
            // that error is already reported.
            AbstractFileJournalScanner scanner = createFileJournalScanner(java14, java17);
            if(scanner == null) {
                return false;
            }
            // The canonical form of the base path is what the scanner records and walks from.
            File baseDir = new File(basePath).getCanonicalFile();
            File journalFile = new File(journalPath);
            // A dry run opens the journal read-only.
            boolean readOnly = dryRun;
            FileJournal journal = openFileJournal(journalFile, readOnly, uncompressed);
            try {
                scanner.setLogger(logger);
                scanner.setDryRun(dryRun);
                scanner.setFollowSymlinks(followSymlinks);
                scanner.setIgnoreMissing(ignoreMissing);
                scanner.setIgnoreErrors(ignoreErrors);
                scanner.setVerbose(verbose);
                scanner.setDebug(debug);
                scanner.setBasePath(baseDir.getPath());
                scanner.setScanFilter(scanFilter);
                scanner.setIncludeFilter(filter);
                scanner.setReplacer(replacer);
                scanner.setComparator(comparator);
                scanner.setLatestEntryMap(latestEntryMap);
                scanner.setJournal(journal);
                scanner.scan();
            }
            catch(Exception e) {
                error(e);
                return false;
            }
            finally {
                journal.close();
                // The summary is printed even after a failure, so it counts only the changes made
                // before the error.
                if(summary) {
                    long insertCount = scanner.getInsertCount();
                    long updateCount = scanner.getUpdateCount();
                    long removeCount = scanner.getRemoveCount();
                    // Example: 3 inserts, 2 updates and 1 remove give a total of 6.
                    long totalCount = insertCount + updateCount + removeCount;
                    info("Total changes: " + totalCount);
                    info(" - Insert changes: " + insertCount);
                    info(" - Update changes: " + updateCount);
                    info(" - Remove changes: " + removeCount);
                }
            }
            return true;
        }
        finally {
            // The latest-entry map is closed last, after the journal, on every path that created
            // it.
            latestEntryMap.close();
        }
    }

    /**
     * The Java 1.7 scanner is tried unless only java14 is set. If it fails to load and only java17
     * was set, the result is null. In every other case the Java 1.4 scanner is used.
     */
    protected AbstractFileJournalScanner createFileJournalScanner(boolean java14, boolean java17) throws Exception {
        if(java17 || !java14) {
            try {
                // Loading by name means a missing or unloadable class shows up as a Throwable
                // here, not as a failure of this class.
                Class java17Class = Class.forName(JAVA17_IMPL_CLASS);
                AbstractFileJournalScanner scanner = (AbstractFileJournalScanner)java17Class.newInstance();
                if(verbose) {
                    verbose("Using Java 1.7 implementation.");
                }
                return scanner;
            }
            catch(Throwable e) {
                if(java17 && !java14) {
                    error(e);
                    return null;
                }
            }
        }
        if(verbose) {
            verbose("Using Java 1.4 implementation.");
        }
        return new FileJournalScannerJ14();
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public boolean isJava14() {
        return java14;
    }

    public void setJava14(boolean java14) {
        this.java14 = java14;
    }

    public boolean isJava17() {
        return java17;
    }

    public void setJava17(boolean java17) {
        this.java17 = java17;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isSizeOnly() {
        return sizeOnly;
    }

    public void setSizeOnly(boolean sizeOnly) {
        this.sizeOnly = sizeOnly;
    }

    public boolean isChecksum() {
        return checksum;
    }

    public void setChecksum(boolean checksum) {
        this.checksum = checksum;
    }

    public boolean isFollowSymlinks() {
        return followSymlinks;
    }

    public void setFollowSymlinks(boolean followSymlinks) {
        this.followSymlinks = followSymlinks;
    }

    public boolean isIgnoreMissing() {
        return ignoreMissing;
    }

    public void setIgnoreMissing(boolean ignoreMissing) {
        this.ignoreMissing = ignoreMissing;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public boolean isUncompressed() {
        return uncompressed;
    }

    public void setUncompressed(boolean uncompressed) {
        this.uncompressed = uncompressed;
    }

    public boolean isSumOnly() {
        return sumOnly;
    }

    public void setSumOnly(boolean sumOnly) {
        this.sumOnly = sumOnly;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public FileJournalFilter getScanFilter() {
        return scanFilter;
    }

    public void setScanFilter(FileJournalFilter scanFilter) {
        this.scanFilter = scanFilter;
    }
}
