/*
 * Shared base for journal actions. It holds their settings: the main and extra journal paths, a
 * sequential flag, a filter, a replacer, a logger, and verbose and debug flags. It opens journals
 * read-only into one combined cursor, feeds a cursor's entries to a walker, and builds in-memory
 * maps of entries. Messages go to the configured Logger, or to the console when none is set.
 * journalPath must be set before createFileJournalCursor runs, because new File(null) throws
 * NullPointerException.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalAction;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalMap;
import com.dravivik.filetools.journal.FileJournalReplacer;
import com.dravivik.filetools.journal.FileJournalWalker;
import com.dravivik.util.large.DefaultSerializedLargeMap;
import com.dravivik.util.large.LargeMap;
import com.dravivik.util.serializer.Serializer;
import com.dravivik.util.serializer.SerializerV2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFileJournalAction implements FileJournalAction {

  protected Logger                 logger;
  protected boolean                verbose     = false;
  protected boolean                debug       = false;

  protected String                 journalPath;
  /**
   * A raw list whose elements are cast to String when opened, so an element of any other type
   * raises ClassCastException.
   */
  protected List otherJournalPaths;
  protected boolean                sequential  = false;
  protected FileJournalFilter      filter;
  protected FileJournalReplacer    replacer;

  /**
   * Logs the file only when verbose is on, then returns a new FileJournalV2 with setUncompressed
   * already applied.
   */
  protected FileJournal openFileJournal(File journalFile, boolean readOnly, boolean uncompressed)
      throws IOException {
    if (this.verbose) {
      String fileInfo = String.valueOf(journalFile);
      if (readOnly == true) {
        verbose("Loading journal file: " + fileInfo);
      } else {
        verbose("Opening journal file: " + fileInfo);
      }
    }
    FileJournalV2 journal = new FileJournalV2(journalFile, readOnly);
    journal.setUncompressed(uncompressed);
    return journal;
  }

  /**
   * Opens the extra journals in list order, then the main journal last, and passes them to
   * MultiFileJournalCursor in that order; with others [a, b] and a missing main c while the flag
   * is false, the cursor gets [a, b].
   */
  protected FileJournalCursor createFileJournalCursor(boolean journalFileMustExist)
      throws IOException {
    List journalList = new LinkedList();
    // success stays false if any open or the cursor constructor throws, and the finally block then
    // closes every journal opened so far. Close failures are only logged, so the original
    // exception still propagates.
    boolean success = false;
    try {
      final boolean readOnly = true;
      final boolean uncompressed = false;
      if (this.otherJournalPaths != null) {
        for (Iterator i = this.otherJournalPaths.iterator(); i.hasNext();) {
          String otherPath = (String) i.next();
          File otherFile = new File(otherPath);
          FileJournal fileJournal = openFileJournal(otherFile, readOnly, uncompressed);
          if (fileJournal != null) {
            journalList.add(fileJournal);
          }
        }
      }
      File journalFile = new File(this.journalPath);
      // When journalFileMustExist is false, a missing main journal is left out without notice;
      // when it is true, the open is attempted regardless.
      if (journalFileMustExist || journalFile.exists()) {
        FileJournal fileJournal = openFileJournal(journalFile, readOnly, uncompressed);
        if (fileJournal != null) {
          journalList.add(fileJournal);
        }
      }
      FileJournal[] fileJournals = (FileJournal[]) journalList
          .toArray(new FileJournal[journalList.size()]);
      MultiFileJournalCursor cursor = new MultiFileJournalCursor(fileJournals, this.sequential);
      // Once the cursor exists, success is set and the journals are no longer closed here.
      success = true;
      return cursor;
    } finally {
      if (!success) {
        int num = journalList.size();
        if (num > 0) {
          FileJournal[] fileJournals = (FileJournal[]) journalList.toArray(new FileJournal[num]);
          for (int i = 0; i < num; i++) {
            try {
              fileJournals[i].close();
            } catch (Exception e) {
              error(e);
            }
          }
        }
      }
    }
  }

  /**
   * Passes entries to the walker in cursor order and returns how many were read, 0 for an empty
   * cursor. It does not close the cursor, and an exception from nextEntry or walk stops the loop
   * and propagates.
   */
  protected long walkFileJournal(FileJournalCursor cursor, FileJournalWalker walker)
      throws Exception {
    long count = 0;
    while (cursor.hasNext()) {
      count++;
      FileJournalEntry entry = cursor.nextEntry();
      walker.walk(entry);
    }
    return count;
  }

  protected void info(String message) {
    Logger log = this.logger;
    if (log != null) {
      log.info(message);
    } else {
      System.out.println(message);
    }
  }

  /**
   * Like the other helpers, this does not check the verbose or debug flag itself, so callers test
   * it first, as openFileJournal does.
   */
  protected void verbose(String message) {
    Logger log = this.logger;
    if (log != null) {
      log.fine(message);
    } else {
      System.out.println(message);
    }
  }

  protected void debug(String message) {
    Logger log = this.logger;
    if (log != null) {
      log.finer(message);
    } else {
      System.out.println(message);
    }
  }

  protected void warning(String message) {
    Logger log = this.logger;
    if (log != null) {
      log.warning(message);
    } else {
      System.out.println(message);
    }
  }

  /**
   * Only error output goes to standard error when no logger is set; the other helpers print to
   * standard output.
   */
  protected void error(String message) {
    Logger log = this.logger;
    if (log != null) {
      log.severe(message);
    } else {
      System.err.println(message);
    }
  }

  /**
   * Logs the throwable with its stack trace at SEVERE, or prints the stack trace to standard error
   * when no logger is set.
   */
  protected void error(Throwable e) {
    Logger log = this.logger;
    if (log != null) {
      log.log(Level.SEVERE, e.getMessage(), e);
    } else {
      e.printStackTrace(System.err);
    }
  }

  public boolean isVerbose() {
    return this.verbose;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public boolean isDebug() {
    return this.debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public String getJournalPath() {
    return this.journalPath;
  }

  public void setJournalPath(String journalPath) {
    this.journalPath = journalPath;
  }

  public List getOtherJournalPaths() {
    return this.otherJournalPaths;
  }

  /**
   * Stores the list itself, so later changes to it are seen by the next createFileJournalCursor.
   */
  public void setOtherJournalPaths(List otherJournalPaths) {
    this.otherJournalPaths = otherJournalPaths;
  }

  public boolean isSequential() {
    return this.sequential;
  }

  public void setSequential(boolean sequential) {
    this.sequential = sequential;
  }

  public FileJournalFilter getFilter() {
    return this.filter;
  }

  public void setFilter(FileJournalFilter filter) {
    this.filter = filter;
  }

  public FileJournalReplacer getReplacer() {
    return this.replacer;
  }

  public void setReplacer(FileJournalReplacer replacer) {
    this.replacer = replacer;
  }

  public Logger getLogger() {
    return this.logger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * With useDefaultMap set, the result is a HashMap wrapped in DefaultFileJournalMap. Otherwise
   * entries go into a LargeMap with SerializerV2 keys and FileJournalEntrySerializer values,
   * optionally wrapped in a cache limited to 20000 entries.
   */
  protected FileJournalMap createFileJournalMap() throws IOException {
    FileJournalMap journalMap = null;
    boolean useDefaultMap = true;
    boolean useCachedMap = false;
    if (useDefaultMap) {
      Map map = new HashMap();
      journalMap = new DefaultFileJournalMap(map);
    } else {
      Serializer keySerializer = new SerializerV2();
      Serializer valueSerializer = new FileJournalEntrySerializer();
      LargeMap largeMap = new DefaultSerializedLargeMap(keySerializer, valueSerializer);
      LargeFileJournalMap largeFileJournalMap = new LargeFileJournalMap(largeMap);
      journalMap = largeFileJournalMap;
      if (useCachedMap) {
        final int cacheLimit = 20000;
        CachedFileJournalMap cachedMap = new CachedFileJournalMap(journalMap, cacheLimit);
        journalMap = cachedMap;
      }
    }
    return journalMap;
  }

  /**
   * The same wrapper over a TreeMap, whose keys stay in natural order and must be mutually
   * comparable.
   */
  protected FileJournalMap createFileJournalTreeMap() throws IOException {
    Map map = new TreeMap();
    return new DefaultFileJournalMap(map);
  }
}
