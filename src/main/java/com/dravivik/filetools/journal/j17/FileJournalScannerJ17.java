/*
 * Walks a directory tree from the base path and records in the journal every file, link, directory
 * or other entry whose current state differs from its latest stored entry. scan() resolves the
 * base path, and scan(Path) runs the recursive scan(Path, Set), flushes new entries, and then
 * optionally checks for missing files. The recursive method reads attributes without following
 * links, fills the shared tempEntry, compares it with latestEntryMap, and appends it when a
 * difference is found. The done set lets each raw path be visited once per run, and tempEntry is
 * reused across calls until an append consumes it.
 */
package com.dravivik.filetools.journal.j17;

import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalReplacer;
import com.dravivik.filetools.journal.impl.AbstractFileJournalScanner;
import com.dravivik.filetools.journal.impl.FileJournalComparator;
import com.dravivik.filetools.journal.impl.FileJournalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * File journal scanner based on the java.nio.file API.
 */
public class FileJournalScannerJ17 extends AbstractFileJournalScanner {

    /**
     * Passed to readAttributes so a symbolic link is reported as a link and not as its target; a
     * link to a directory therefore never sets isDirectory and is not descended into.
     */
    private static final LinkOption[] NOFOLLOW_LINKS = new LinkOption[]{LinkOption.NOFOLLOW_LINKS};

    private String basePath;

    /**
     * Reused holder for the entry being built; it survives calls where nothing changed and is
     * replaced only after being appended.
     */
    private FileJournalEntry tempEntry;

    public FileJournalScannerJ17() throws Exception {
        super();
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public synchronized void scan() throws Exception {
        // A null base path fails here with a NullPointerException from the default file system.
        Path base = FileSystems.getDefault().getPath(basePath);
        scan(base);
    }

    protected void scan(Path base) throws Exception {
        if (verbose) {
            verbose("Scanning files: " + base);
        }
        // scan all the files and directories
        Set done = new HashSet();
        // The finally block flushes entries collected before a failure, so an exception part-way
        // through the walk still writes what was found.
        try {
            scan(base, done);
        } finally {
            flushNewEntries(); // flush new entries to the journal file
        }
        if (verbose) {
            // Counts every path that passed the scan filter, including files rejected by the
            // include filter and unknown entry types, because done.add runs before those checks.
            long scannedCount = done.size();

            verbose("Number of files scanned: " + scannedCount);
        }
        // scan for missing entries
        if (ignoreMissing == false) {
            // The second flush also runs if the missing-file check throws.
            try {
                if (verbose) {
                    verbose("Checking for missing files...");
                }
                long missingCount = checkMissingFiles(done);
                if (verbose) {
                    verbose("Number of missing files: " + missingCount);
                }
            } finally {
                flushNewEntries(); // flush new entries to the journal file
            }
        }
    }

    /**
     * Checks run in a fixed order: the scan filter first, so skipped paths are neither counted nor
     * descended into; then duplicates; then attributes and the include filter.
     */
    protected void scan(Path path, Set done) throws Exception {
        String pathString = path.toString();
        FileJournalFilter activeScanFilter = scanFilter;
        if (activeScanFilter != null && activeScanFilter.accept(pathString) == false) {
            if (debug) {
                debug("Skipped: " + pathString);
            }
            return; // filtered out
        }
        // done holds the filesystem path before the replacer runs, so duplicates are detected on
        // real paths and not on journal keys.
        if (done.add(pathString) == false) {
            if (debug) {
                debug("Duplicate: " + pathString);
            }
            return; // duplicate
        }
        long timestamp = timestamp();
        // An IOException here, for example when the path was removed since listing, is not caught
        // in this method.
        BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW_LINKS);
        boolean exclude = false;
        FileJournalFilter include = includeFilter;
        // A rejected directory is still traversed so its included children are found; only its own
        // entry skips the compare and append below.
        if (include != null && include.accept(pathString) == false) {
            if (debug) {
                debug("Excluded: " + pathString);
            }
            if (attr.isDirectory() == false) {
                return; // excluded file
            }
            exclude = true; // excluded directory after compare
        }

        // The replaced string is both the lookup key in latestEntryMap and the path written to the
        // journal.
        FileJournalReplacer pathReplacer = replacer;
        if (pathReplacer != null) {
            pathString = pathReplacer.replace(pathString);
        }
        FileJournalEntry entry = latestEntryMap.get(pathString);

        FileTime lastModifiedTime = attr.lastModifiedTime();
        FileTime creationTime = attr.creationTime();
        FileTime lastAccessTime = attr.lastAccessTime();
        // Absent times are stored as NO_DATE rather than failing.
        long lastModified = (lastModifiedTime == null) ? FileJournalEntry.NO_DATE : lastModifiedTime.toMillis();
        long createdMillis = (creationTime == null) ? FileJournalEntry.NO_DATE : creationTime.toMillis();
        long lastAccessed = (lastAccessTime == null) ? FileJournalEntry.NO_DATE : lastAccessTime.toMillis();

        // Allocates a new holder only when the previous one was handed to appendEntry.
        if (tempEntry == null) {
            tempEntry = new FileJournalEntry();
        }
        tempEntry.setExisting(true);
        tempEntry.setTimestamp(timestamp);
        tempEntry.setLastModified(lastModified);
        tempEntry.setLastAccessed(lastAccessed);
        tempEntry.setCreationTime(createdMillis);

        boolean directoryRecursive = false; // set to descend into the directory after some processing
        if (attr.isOther()) {
            tempEntry.setType(FileJournalEntry.TYPE_OTHER);
            tempEntry.setLength(FileJournalEntry.NO_LENGTH);
            tempEntry.setLinkTarget(null);
            tempEntry.setMd5Checksum(null);
        } else if (attr.isSymbolicLink()) {
            // If reading the target fails and errors are ignored, the link is still recorded with
            // a null target.
            Path link = null;
            try {
                link = Files.readSymbolicLink(path);
            } catch (IOException e) {
                error(e);
                if (ignoreErrors == false) {
                    throw e;
                }
            } catch (Exception e) {
                error(e);
                if (ignoreErrors == false) {
                    // Non-IO exceptions are wrapped because this branch only rethrows checked
                    // IOExceptions directly.
                    throw new RuntimeException(e);
                }
            }
            String linkString = (link == null) ? null : link.toString();
            tempEntry.setType(FileJournalEntry.TYPE_LINK);
            tempEntry.setLength(FileJournalEntry.NO_LENGTH);
            tempEntry.setLinkTarget(linkString);
            tempEntry.setMd5Checksum(null);
        } else if (attr.isDirectory()) {
            tempEntry.setType(FileJournalEntry.TYPE_DIR);
            tempEntry.setLength(FileJournalEntry.NO_LENGTH);
            tempEntry.setLinkTarget(null);
            tempEntry.setMd5Checksum(null);

            // directory => descent into the directory after compare
            directoryRecursive = true;
        } else if (attr.isRegularFile()) {
            long length = attr.size();
            tempEntry.setType(FileJournalEntry.TYPE_FILE);
            tempEntry.setLength(length);
            tempEntry.setLinkTarget(null);
            tempEntry.setMd5Checksum(null);

            // A fast path: the candidate still has a null checksum, so when the comparator ignores
            // checksums and the metadata matches, the file is never read and tempEntry stays
            // available for the next path.
            if (entry != null && comparator.isChecksum() == false) { // do fast check if possible
                int reason = comparator.compareEntry(tempEntry, entry); // compare without checksum
                if (reason == FileJournalComparator.REASON_NONE)
                {
                    return; // skip entry if they are equal
                }
            }
            byte[] md5Checksum = null;
            try {
                // Zero-length files are not read; their checksum stays null.
                if (length > 0) {
                    File file = path.toFile();
                    if (verbose) {
                        verbose("Checking: " + path);
                    }
                    md5Checksum = computeMd5Checksum(file, length); // compute the MD5 checksum
                } else {
                    if (verbose) {
                        verbose("Empty: " + path); // empty
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // The file disappeared between the attribute read and hashing, so the entry is
                // compared as non-existing, with a null checksum.
                error(fnfe);
                tempEntry.setExisting(false); // file was deleted
            } catch (Exception e) {
                // With ignoreErrors set, the entry continues with a null checksum.
                error(e);
                if (ignoreErrors == false) {
                    throw e;
                }
            }
            tempEntry.setMd5Checksum(md5Checksum); // set MD5 checksum value
        } else {
            if (verbose) {
                verbose("Ignored unknown: " + path); // unknown
            }
            return; // ignore this unknown filesystem entry
        }

        // Excluded directories reach here only to be descended into below; their own entry is
        // neither compared nor appended.
        if (exclude == false) {
            int reason = comparator.compareEntry(tempEntry, entry);
            if (reason != FileJournalComparator.REASON_NONE) {
                mergeEntry(tempEntry, entry); // merge the new entry with some information from the stored entry
                // Set after mergeEntry so the journal path is always the replaced string.
                tempEntry.setPath(pathString); // set the path used in the journal
                info(FileJournalUtil.formatEntry(tempEntry, entry));
                if (debug) {
                    debug("Reason: " + comparator.getReasonString(reason, tempEntry, entry));
                }
                appendEntry(tempEntry, entry); // append to journal
                tempEntry = null; // now the entry was cached and the tempEntry must be reset
            }
        }

        if (directoryRecursive == false) {
            return; // this is a file or link, there is nothing more to do
        }

        // If the directory cannot be opened and errors are ignored, its children are simply not
        // scanned.
        DirectoryStream stream;
        try {
            stream = Files.newDirectoryStream(path);
        } catch (Exception e) {
            error(e);
            if (ignoreErrors == false) {
                throw e;
            }
            return;
        }
        try {
            Iterator iter = stream.iterator();
            while (iter.hasNext()) {
                Path child = (Path) iter.next();
                // Null children are skipped rather than passed to the recursive call.
                if (child == null) {
                    continue;
                }
                scan(child, done); // directory => descent into the directory
            }
        } catch (Exception e) {
            // An error while iterating ends the listing of this directory; with ignoreErrors set,
            // its remaining children go unscanned.
            error(e);
            if (ignoreErrors == false) {
                throw e;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // Close failures are handled under the same ignoreErrors rule as the listing
                    // itself.
                    error(e);
                    if (ignoreErrors == false) {
                        throw e;
                    }
                }
            }
        }
    }

}
