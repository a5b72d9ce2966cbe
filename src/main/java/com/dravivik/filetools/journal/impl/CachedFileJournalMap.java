/*
 * Wraps a FileJournalMap with an in-memory write-back cache. Reads cache entries found in the
 * backing map, and writes are kept in the cache with a state that tells flush whether to put or
 * remove the key in the backing map. deltaSize holds the net change in entry count not yet
 * written, so size() stays correct before a flush. When the cache reaches its limit it is flushed
 * and then roughly halved. Cursors flush first, then return cached entries followed by backing
 * entries that are not cached.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.filetools.journal.FileJournalMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * FileJournalMap that caches the entries of another FileJournalMap.
 */
public class CachedFileJournalMap
    implements FileJournalMap {

    /**
     * CACHED matches the backing map; INSERT is new to it; UPDATE replaces a backing value; REMOVE
     * marks a key to delete from it.
     */
    private static final byte STATE_CACHED = 0;
    private static final byte STATE_INSERT = 1;
    private static final byte STATE_UPDATE = 2;
    private static final byte STATE_REMOVE = 3;

    protected FileJournalMap map;
    protected boolean dirty;

    protected Map cache;
    protected int cacheLimit;

    /**
     * Pending inserts add 1 and pending removes subtract 1. For example, 5 backing entries with
     * one pending insert give size() 6.
     */
    protected long deltaSize;

    protected static class CacheEntry {
        protected FileJournalEntry entry;
        protected byte state;
    }

    /**
     * Constructor.
     * @param map
     * FileJournalMap
     * @param cacheLimit
     * cache capacity
     * @throws IOException
     * on error.
     */
    public CachedFileJournalMap(FileJournalMap map, int cacheLimit)
        throws IOException {

        this.map = map;
        this.cacheLimit = cacheLimit;

        this.cache = new HashMap();
    }

    /**
     * @see com.dravivik.filetools.journal.FileJournalMap#close()
     */
    public void close()
        throws IOException {

        if (map != null) {
            map.close();
            map = null;
        }

        cache = null;

        deltaSize = 0;
    }

    /**
     * @see com.dravivik.filetools.journal.FileJournalMap#size()
     */
    public long size() {
        return map.size() + deltaSize;
    }

    /**
     * @see com.dravivik.filetools.journal.FileJournalMap#get(java.lang.String)
     */
    public FileJournalEntry get(String key)
        throws IOException {

        // Only hits are cached; a key missing from the backing map is looked up again on every
        // call.
        CacheEntry cacheEntry = (CacheEntry) cache.get(key);

        if (cacheEntry != null) {
            return cacheEntry.entry;
        }

        final FileJournalEntry entry = map.get(key);

        if (entry != null) {
            cacheEntry = new CacheEntry();
            cacheEntry.entry = entry;
            cacheEntry.state = STATE_CACHED;

            cache.put(key, cacheEntry);

            checkCacheLimit();
        }

        return entry;
    }

    /**
     * @see com.dravivik.filetools.journal.FileJournalMap#put(java.lang.String,
     *      com.dravivik.filetools.journal.FileJournalEntry)
     */
    public FileJournalEntry put(String key, FileJournalEntry entry)
        throws IOException {

        if (key == null) {
            throw new NullPointerException("key must not be null");
        }

        if (entry == null) {
            throw new NullPointerException("entry must not be null");
        }

        // A pending insert or update is just replaced and keeps its state, because the backing map
        // has not seen it yet.
        final CacheEntry cacheEntry = (CacheEntry) cache.get(key);

        if (cacheEntry != null) {
            final FileJournalEntry prev;

            switch (cacheEntry.state) {
            case STATE_CACHED:
                prev = cacheEntry.entry;
                cacheEntry.entry = entry;
                cacheEntry.state = STATE_UPDATE;

                dirty = true;

                return prev;

            case STATE_INSERT:
                prev = cacheEntry.entry;
                cacheEntry.entry = entry;

                return prev;

            case STATE_UPDATE:
                prev = cacheEntry.entry;
                cacheEntry.entry = entry;

                return prev;

            // Re-adding a key whose removal is pending restores it as an update, which cancels the
            // earlier decrement.
            case STATE_REMOVE:
                cacheEntry.entry = entry;
                cacheEntry.state = STATE_UPDATE;

                ++deltaSize;

                return null;
            }

            return null;
        } else {
            // The backing map decides whether the new entry counts as an update or an insert, and
            // so whether the size changes.
            final FileJournalEntry prev = map.get(key);

            if (prev != null) {
                final CacheEntry ce = new CacheEntry();
                ce.entry = entry;
                ce.state = STATE_UPDATE;

                cache.put(key, ce);

                dirty = true;

                checkCacheLimit();

                return prev;
            }

            final CacheEntry ce = new CacheEntry();
            ce.entry = entry;
            ce.state = STATE_INSERT;

            cache.put(key, ce);

            ++deltaSize;
            dirty = true;

            checkCacheLimit();

            return null;
        }
    }

    /**
     * @see com.dravivik.filetools.journal.FileJournalMap#remove(java.lang.String)
     */
    public FileJournalEntry remove(String key)
        throws IOException {

        if (key == null) {
            return null;
        }

        final CacheEntry cacheEntry = (CacheEntry) cache.get(key);

        if (cacheEntry != null) {
            final FileJournalEntry prev;

            switch (cacheEntry.state) {
            case STATE_CACHED:
                prev = cacheEntry.entry;
                cacheEntry.entry = null;
                cacheEntry.state = STATE_REMOVE;

                --deltaSize;
                dirty = true;

                return prev;

            // The backing map never held this key, so dropping the cache entry undoes the insert
            // completely.
            case STATE_INSERT:
                cache.remove(key);

                --deltaSize;

                return cacheEntry.entry;

            case STATE_UPDATE:
                prev = cacheEntry.entry;
                cacheEntry.entry = null;
                cacheEntry.state = STATE_REMOVE;

                --deltaSize;
                dirty = true;

                return prev;

            case STATE_REMOVE:
                return null;
            }

            return null;
        } else {
            // A key unknown to both the cache and the backing map returns null without adding a
            // removal marker.
            final FileJournalEntry prev = map.get(key);

            if (prev == null) {
                // not there: nothing to remove
                return null;
            }

            final CacheEntry removedEntry = new CacheEntry();
            removedEntry.state = STATE_REMOVE;

            cache.put(key, removedEntry);

            --deltaSize;
            dirty = true;

            checkCacheLimit();

            return prev;
        }
    }

    /**
     * Triggers once the cache holds cacheLimit entries or more.
     */
    protected void checkCacheLimit()
        throws IOException {

        if (cache.size() < cacheLimit) {
            return;
        }

        drain();
    }

    /**
     * After flushing, every entry is clean, so removing any of them loses no writes. The loop
     * drops every second entry; with 4 entries it removes the 2nd and 4th.
     */
    protected synchronized void drain()
        throws IOException {

        flush();

        for (final Iterator iter = cache.entrySet().iterator(); iter.hasNext();) {
            iter.next();
            if (!iter.hasNext()) {
                break;
            }

            iter.next();
            iter.remove();
        }
    }

    protected synchronized void flush()
        throws IOException {

        if (!dirty) {
            return;
        }

        String key;

        // Writes pending changes to the backing map and marks them CACHED. Removal markers are
        // deleted from the cache because the key now exists nowhere.
        for (final Iterator iter = cache.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry mapEntry = (Map.Entry) iter.next();
            final CacheEntry cacheEntry = (CacheEntry) mapEntry.getValue();

            switch (cacheEntry.state) {
            case STATE_INSERT:
                key = (String) mapEntry.getKey();

                map.put(key, cacheEntry.entry);

                cacheEntry.state = STATE_CACHED;

                --deltaSize;

                break;

            case STATE_UPDATE:
                key = (String) mapEntry.getKey();

                map.put(key, cacheEntry.entry);

                cacheEntry.state = STATE_CACHED;

                break;

            case STATE_REMOVE:
                key = (String) mapEntry.getKey();

                map.remove(key);

                iter.remove();

                ++deltaSize;

                break;
            }
        }

        // Once every pending change is in the backing map, its size alone is correct, so the delta
        // goes back to zero.
        deltaSize = 0;
        dirty = false;
    }

    /**
     * @see com.dravivik.filetools.journal.FileJournalMap#createCursor()
     */
    public FileJournalCursor createCursor()
        throws IOException {

        // Flushing first leaves no removal markers and no unwritten entries, so the cursor can
        // read both layers as they stand.
        flush();

        return new CursorImpl();
    }

    /**
     * Implementation of FileJournalCursor.
     */
    protected class CursorImpl
        implements FileJournalCursor {

        /**
         * entry is the value last returned by nextEntry; next is read one step ahead so that
         * hasNext only needs to test it for null.
         */
        private FileJournalEntry entry;
        private FileJournalEntry next;

        private Iterator iter;
        private FileJournalCursor curs;

        public CursorImpl()
            throws IOException {

            // Cached values are returned first, then the backing cursor supplies the rest.
            iter = cache.values().iterator();
            curs = map.createCursor();

            scanNext();
        }

        /**
         * @see com.dravivik.filetools.journal.FileJournalCursor#close()
         */
        public void close()
            throws IOException {

            if (curs != null) {
                curs.close();
                curs = null;
            }

            iter = null;

            entry = null;
            next = null;
        }

        /**
         * @see com.dravivik.filetools.journal.FileJournalCursor#hasNext()
         */
        public boolean hasNext()
            throws IOException {

            return next != null;
        }

        /**
         * @see com.dravivik.filetools.journal.FileJournalCursor#nextEntry()
         */
        public FileJournalEntry nextEntry()
            throws IOException {

            entry = next;

            scanNext();

            return entry;
        }

        protected void scanNext()
            throws IOException {

            CacheEntry cacheEntry;

            while (iter.hasNext()) {
                cacheEntry = (CacheEntry) iter.next();
                if (cacheEntry.state != STATE_REMOVE) {
                    next = cacheEntry.entry;
                    return;
                }
            }

            // A backing entry whose path is a cache key was already returned from the cache, so it
            // is skipped to avoid returning it twice.
            while (curs.hasNext()) {
                final FileJournalEntry e = curs.nextEntry();
                if (e == null) {
                    continue;
                }

                final String key = e.getPath();

                final CacheEntry ce = (CacheEntry) cache.get(key);
                if (ce == null) {
                    next = e;
                    return;
                }
            }

            next = null;
        }

        /**
         * @see com.dravivik.filetools.journal.FileJournalCursor#getEntry()
         */
        public FileJournalEntry getEntry() {
            return entry;
        }

        /**
         * @see com.dravivik.filetools.journal.FileJournalCursor#getJournal()
         */
        public FileJournal getJournal() {
            // This cursor is not tied to a journal.
            throw new UnsupportedOperationException();
        }
    }
}
