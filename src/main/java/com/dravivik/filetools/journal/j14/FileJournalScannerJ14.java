/*
 * Walks a directory tree from basePath and appends a journal entry for each file, directory or
 * symbolic link that differs from its latest journal entry. Unless missing files are ignored, it
 * then passes the set of visited paths to checkMissingFiles. New entries are flushed after each of
 * these steps, even when a step throws. Each path goes through the scan filter, the duplicate
 * check, the replacer and the include filter. Its state is then built in tempEntry and compared
 * with the latest entry.
 */
package com.dravivik.filetools.journal.j14;

import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalReplacer;
import com.dravivik.filetools.journal.impl.AbstractFileJournalScanner;
import com.dravivik.filetools.journal.impl.FileJournalComparator;
import com.dravivik.filetools.journal.impl.FileJournalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

public class FileJournalScannerJ14 extends AbstractFileJournalScanner {

    /**
     * Must be set before scan(), since new File with a null path throws NullPointerException.
     */
    private String basePath;

    // reused between files until it is appended to the journal
    private FileJournalEntry tempEntry;

    public FileJournalScannerJ14() throws Exception {
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Synchronized so two scans cannot interleave on the shared tempEntry and journal state.
     */
    public synchronized void scan() throws Exception {
        File baseDir = new File(basePath);
        scan(baseDir);
    }

    protected void scan(File base) throws Exception {
        if(verbose) {
            verbose("Scanning files: " + base);
        }
        // Visited keys, shared by the walk and checkMissingFiles; using canonical paths stops a
        // followed link from revisiting a directory.
        Set done = new HashSet();
        try {
            scan(base, done);
        }
        finally {
            // Flushed even on failure, so entries appended before the error still get written.
            flushNewEntries();
        }
        if(verbose) {
            // This count includes directories, links and paths the include filter rejects, because
            // each of them is added to done before that filter runs.
            long existingCount = done.size();
            verbose("Number of files scanned: " + existingCount);
        }
        if(!ignoreMissing) {
            try {
                if(verbose) {
                    verbose("Checking for missing files...");
                }
                long missingCount = checkMissingFiles(done);
                if(verbose) {
                    verbose("Number of missing files: " + missingCount);
                }
            }
            finally {
                flushNewEntries();
            }
        }
    }

    protected void scan(File file, Set done) throws Exception {
        String path = file.getPath();

        // A path rejected by the scan filter is skipped with its whole subtree, unlike the include
        // filter below.
        FileJournalFilter scan = scanFilter;
        if(scan != null && !scan.accept(path)) {
            if(debug) {
                debug("Skipped: " + path);
            }
            return;
        }

        String canonicalPath;
        try {
            // Resolving links and dot segments can fail; that counts as an error and is rethrown
            // unless ignoreErrors is set.
            canonicalPath = file.getCanonicalPath();
        }
        catch(Exception e) {
            error(e);
            if(!ignoreErrors) {
                throw e;
            }
            return;
        }
        // a symlink is the last name of the path resolving elsewhere than in its canonical parent
        File absolute = new File(file.getAbsoluteFile().toURI().normalize());
        File parent = absolute.getParentFile();
        // Example: if /a/link points to /b, parent /a resolves to /a, so /a/link differs from
        // canonical /b and the path is a symlink; a link higher up the path does not mark its
        // children.
        boolean symlink = parent != null && !new File(parent.getCanonicalFile(), absolute.getName()).getPath().equals(canonicalPath);

        // a symlink that is not followed must not hide its target
        if(!done.add(symlink && !followSymlinks ? path : canonicalPath)) {
            if(debug) {
                debug("Duplicate: " + canonicalPath);
            }
            return;
        }

        FileJournalReplacer fjr = replacer;
        if(fjr != null) {
            // The replaced path becomes the journal key and the logged name, while the file is
            // still read through file.
            path = fjr.replace(path);
        }

        FileJournalEntry entry = latestEntryMap.get(path);
        long timestamp = timestamp();

        boolean directoryRecursive = file.isDirectory();
        boolean exclude = false;
        FileJournalFilter include = includeFilter;
        // Excluded directories are still descended into, so included children are found; exclude
        // only keeps the directory's own entry out of the journal.
        if(include != null && !include.accept(path)) {
            if(debug) {
                debug("Excluded: " + path);
            }
            if(!directoryRecursive) {
                return;
            }
            exclude = true;
        }

        long lastModified = file.lastModified();

        // Every field is set again below, because a kept tempEntry still holds the previous path's
        // values.
        if(tempEntry == null) tempEntry = new FileJournalEntry();
        tempEntry.setExisting(true);
        tempEntry.setTimestamp(timestamp);
        tempEntry.setLastModified(lastModified);
        if(directoryRecursive) {
            // file is directory (or symlink)
            byte type = FileJournalEntry.TYPE_DIR;
            if(symlink) {
                type = FileJournalEntry.TYPE_LINK;
            }
            tempEntry.setType(type);
            tempEntry.setLength(FileJournalEntry.NO_LENGTH);
            tempEntry.setLinkTarget(null);
            tempEntry.setMd5Checksum(null);
            if(symlink && !followSymlinks) {
                // don't traverse symlinks
                if(debug) {
                    debug("Ignored symlink: " + path + " -> " + canonicalPath);
                }
                // The link itself is still journaled; only descent into it is turned off.
                directoryRecursive = false;
            }
        }
        else {
            // Anything that is neither a directory nor a regular file, such as a dangling link,
            // gets no entry.
            if(!file.isFile()) {
                // unknown file type? ignore
                if(debug) {
                    debug("Ignored unknown: " + path);
                }
                return;
            }
            byte type = FileJournalEntry.TYPE_FILE;
            if(symlink) {
                type = FileJournalEntry.TYPE_LINK;
            }
            long fileLen = file.length();
            tempEntry.setType(type);
            tempEntry.setLength(fileLen);
            tempEntry.setLinkTarget(null);
            tempEntry.setMd5Checksum(null);
            // When the comparator ignores checksums and finds no other difference, the file is
            // skipped before its contents are read.
            if(entry != null && !comparator.isChecksum()) {
                int reason = comparator.compareEntry(tempEntry, entry);
                if(reason == FileJournalComparator.REASON_NONE) {
                    return;
                }
            }
            byte[] md5Checksum = null;
            try {
                // don't compute checksum of empty files and symlinks
                if(fileLen > 0 && !symlink) {
                    if(verbose) {
                        verbose("Checking: " + file);
                    }
                    md5Checksum = computeMd5Checksum(file, fileLen);
                }
                else {
                    if(verbose) {
                        verbose("Empty: " + file);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // A file that cannot be opened is recorded as not existing, with no checksum, and
                // the scan goes on.
                error(e);
                tempEntry.setExisting(false);
            }
            catch(Exception e) {
                error(e);
                if(!ignoreErrors) {
                    throw e;
                }
            }
            tempEntry.setMd5Checksum(md5Checksum);
        }
        if(!exclude) {
            // Only a difference is journaled; appendEntry keeps tempEntry, so it is cleared and a
            // fresh one is made for the next path.
            int reason = comparator.compareEntry(tempEntry, entry);
            if(reason != FileJournalComparator.REASON_NONE) {
                mergeEntry(tempEntry, entry);
                tempEntry.setPath(path);
                info(FileJournalUtil.formatEntry(tempEntry, entry));
                if(debug) {
                    debug("Reason: " + comparator.getReasonString(reason, tempEntry, entry));
                }
                appendEntry(tempEntry, entry);
                tempEntry = null;
            }
        }

        if(directoryRecursive) {
            try {
                File[] files = file.listFiles();
                // listFiles returns null for a directory that cannot be listed, which is treated
                // as empty.
                int num = (files == null ? 0 : files.length);
                for(int i = 0; i < num; i++) {
                    File child = files[i];
                    if(child == null) continue;
                    scan(child, done);
                }
            }
            catch(Exception e) {
                // The try wraps the whole loop, so with ignoreErrors a failing child skips its
                // remaining siblings, but the scan continues at the parent.
                error(e);
                if(!ignoreErrors) {
                    throw e;
                }
            }
        }
    }
}
