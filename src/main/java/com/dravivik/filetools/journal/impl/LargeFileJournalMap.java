/*
 * Adapts a LargeMap to the FileJournalMap interface by casting stored values to FileJournalEntry.
 * Its cursor walks the map's entry set and returns only the values, in the map's iteration order.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;
import com.dravivik.util.large.LargeMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class LargeFileJournalMap implements FileJournalMap {
    
    /**
     * Keys are paths and values are FileJournalEntry objects. Each cast fails with
     * ClassCastException if another value type was stored.
     */
    protected LargeMap map;
    
    public LargeFileJournalMap(LargeMap map) {
        this.map = map;
    }
    
    /***************************************************************
     * 
     * implement FileJournalMap
     * 
     ***************************************************************/
    public long size() {
        // Uses the long size, so counts above Integer.MAX_VALUE are reported.
        return map.longSize();
    }

    /**
     * Only drops the reference; the LargeMap itself is not closed here.
     */
    public void close() throws IOException {
        if (map != null) {
            map = null;
        }
    }
    
    public FileJournalEntry get(String key) throws IOException {
        return (FileJournalEntry) map.get(key);
    }

    public FileJournalEntry put(String key, FileJournalEntry entry) throws IOException {
        // Returns the entry previously stored under the key, cast like get.
        return (FileJournalEntry) map.put(key, entry);
    }

    public FileJournalEntry remove(String key) throws IOException {
        return (FileJournalEntry) map.remove(key);
    }

    public FileJournalCursor createCursor() throws IOException {
        return new CursorImpl();
    }
    
    protected class CursorImpl implements FileJournalCursor {

        private FileJournalEntry entry;
        private Iterator iter;
        
        public CursorImpl() throws IOException {
            // The iterator is taken when the cursor is created.
            iter = map.entrySet().iterator();
        }
        
        public void close() throws IOException {
        }
        
        public boolean hasNext() throws IOException {
            return iter.hasNext();
        }

        public FileJournalEntry nextEntry() throws IOException {
            // Remembers the value so getEntry can return it; the key is not used.
            return entry = (FileJournalEntry) ((Map.Entry) iter.next()).getValue();
        }

        public FileJournalEntry getEntry() {
            return entry;
        }

        public FileJournal getJournal() {
            // Map-backed cursors have no owning journal.
            throw new UnsupportedOperationException();
        }
        
    }
    
}
