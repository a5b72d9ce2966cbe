/*
 * A configurable scan job whose callers set a base path, a target journal, a latest-entry map and
 * two path filters, then call scan, which may throw any exception.
 */
package com.dravivik.filetools.journal;

public interface FileJournalScanner {
  
  public void scan() throws Exception;
  
  public String getBasePath();

  public void setBasePath(String basePath);

  public FileJournal getJournal();

  public void setJournal(FileJournal journal);

  public FileJournalMap getLatestEntryMap();

  public void setLatestEntryMap(FileJournalMap latestEntryMap);

  public FileJournalFilter getScanFilter();

  public void setScanFilter(FileJournalFilter scanFilter);

  public FileJournalFilter getIncludeFilter();

  public void setIncludeFilter(FileJournalFilter includeFilter);

}
