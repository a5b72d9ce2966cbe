package com.dravivik.util.large;

import com.dravivik.util.Data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A LargeIntSet is a large mostly I/O-based mutable unordered set of Int
 * elements that do not hold duplicates.
 */
public class LargeIntSet {

    /**
     * The default maximum part range.
     */
    public static final int DEFAULT_MAX_PART_RANGE = 1000000;

    /**
     * The number of Int elements in the set
     */
    private int size;

    /**
     * The list of allocated array parts, in order of creation.
     */
    private List parts;

    /**
     * The current total number of array parts used.
     */
    private int partCount;

    /**
     * The number of Int elements per array part used.
     */
    private int partLength;

    /**
     * The max range between the first and last Int types in a part - 
     * used to contain the distribution / spread of the Int types in each
     * part so that the id Int type can be compared to the min and max bounds of
     * the part, without necessarily having to be loaded into memory.
     */
    private int maxPartRange;

    /**
     * The number of bytes currently used to store the parts.  Used to
     * determine the address of new parts.
     */
    private long fileSize;

    /**
     * The current number of bytes the cache is actually using.
     */
    private int cacheSize;

    /**
     * The maximum size the cache can grow to.
     */
    private int cacheMax;

    /**
     * The list of parts usage - tracked to remove the least recently used
     * parts when at max cache capacity.
     */
    private List partUsage;

    /**
     * The temporary file used to store the parts.  It is always created
     * on instantiation.  It is deleted at JVM shutdown using
     * deleteOnExit().
     */
    private File file;

    /**
     * The RandomAccessFile instance that accesses the backing file.
     */
    private RandomAccessFile raf;

    /**
     * The read write buffer used to get/put parts from/to the file.
     */
    private byte[] rwb;

    /**
     * Whether ID 0 has been put.
     */
    private boolean hasZero;

    /**
     * One block of len ints at file offset ofs, holding an open-addressing hash table. min..max is
     * the window of values it accepts; lo..hi is the span actually stored, which lets a part be
     * skipped without loading it.
     */
    public static class Part {

        /**
         * The file offset in bytes.
         */
        long ofs;

        /**
         * The min Int value acceptable for this part.
         */
        int min;

        /**
         * The max Int value acceptable for this part.
         */
        int max;

        /**
         * The min Int value stored in this part; lo > hi means nothing
         * stored.
         */
        int lo = 0;

        /**
         * The max Int value stored in this part; lo > hi means nothing
         * stored.
         */
        int hi = -1;

        /**
         * The number of int elements that make up this part in memory.
         */
        int len;

        /**
         * The number of int elements stored in this part.
         */
        int size;

        /**
         * The threshold defining when this part can no longer be added to --
         * The part is too full, and additional part should be created to expand
         * the array.
         */
        int threshold;

        /**
         * The in memory hash table.
         */
        int[] tab;

        /**
         * Whether the part has been modified and needs flushing to disk.
         */
        boolean mod;

        /**
         * Creates a new instance of Part.
         * @param ofs The starting file offset in bytes.
         * @param min The min Int.
         * @param max The max Int.
         * @param len The int length to allocate to.
         */
        public Part(
            long ofs,
            int min,
            int max,
            int len 
        ) {
            super();
            this.ofs = ofs;
            this.min = min;
            this.max = max;
            // lo > hi marks an empty part, so the lo..hi tests in put and has fail for every id
            // until the first put.
            lo = 0;
            hi = -1;
            // With len 1024 the threshold is 682, so at least 342 slots stay 0 and every probe
            // loop reaches an empty slot.
            this.len = len;

            // Two thirds full allowed.
            threshold = len * 2 / 3;
            size = 0;
        }

        /**
         * Determines whether this part is full / full enough to be no longer
         * considered (since not all parts are loaded into memory).
         * @return True if this part's threshold has been reached.
         */
        public boolean isFull() {
            // A full part still answers lookups; it just stops being chosen for new values.
            return size >= threshold; 
        }

        /**
         * Gets the next position / index in the array.
         * @param i The current position.
         * @return The next position.
         */
        private int next(int i) {
            i++;
            // Wrapping to 0 makes the probe sequence circular over the whole table.
            return (i < len) ? i : 0; 
        }

        /**
         * Sets the specified ID in the part.
         * @param id The Int.
         */
        public void put(int id) {
            // Linear probing; the fill threshold keeps free slots in the table.
            int i = (id & 0x7fffffff) % len;
            // Masking the sign bit keeps the start index non-negative: -5 & 0x7fffffff is
            // 2147483643, which is 643 with len 1000. A slot of 0 means empty, so 0 is never
            // stored here; the set keeps it in hasZero.
            int v;
            while ((v = tab[i]) != 0) {
                if (v == id)
                    return;
                i = next(i);
            }
            tab[i] = id;
            size++;
            // True only on the first put into this part.
            if (lo > hi) {
                lo = id;
                hi = id;
            } else {
                if (id < lo)
                    lo = id;
                if (id > hi)
                    hi = id;
            }
        }

        /**
         * Determines whether the specified Int exists in the part.
         * @param id The Int.
         * @return True if it exists in the part.
         */
        public boolean has(int id) {
            // Linear probing; the fill threshold keeps free slots in the table.
            int i = (id & 0x7fffffff) % len;
            // This is the same probe sequence as put, so reaching a 0 slot means the id is absent.
            int v;
            while ((v = tab[i]) != 0) {
                if (v == id)
                    return true;
                i = next(i);
            }
            return false;
        }
    }

    /**
     * Create a new instance of LargeIntSet.
     * @param tempDir The temporary root directory.
     * @param cache The size in bytes of the cache to use.
     * @param partLength The part length in Int elements.
     * @param maxPartRange The maximum acceptable range between the lowest
     * and highest value Int type.
     * @throws IOException If an I/O error occurs.
     */
    public LargeIntSet(File tempDir, int cache, int partLength, int maxPartRange)
    throws IOException {
        super();
        // The temp file is opened read-write and stays open until dispose().
        file = createTempFile(tempDir);
        raf = new RandomAccessFile(file, "rw");
        fileSize = 0;
        size = 0;
        parts = new ArrayList();
        partCount = 0;
        this.partLength = partLength;
        cacheSize = 0;
        cacheMax = cache;
        partUsage = new LinkedList();
        this.maxPartRange = maxPartRange;
        // One byte buffer sized for a single part, 4 bytes per int, is shared by load and flush:
        // partLength 1024 gives 4096 bytes.
        rwb = new byte[partLength * 4];
    }

    /**
     * Creates the temporary file for this LargeIntSet.
     * @param dir The temporary root directory.
     * @return The new temporary file.
     * @throws IOException If an I/O error occurs.
     */
    protected File createTempFile(File dir)
    throws IOException {
        final String prefix = LargeIntSet.class.getSimpleName();
        final String suffix = ".tmp";
        File tempFile = File.createTempFile(prefix, suffix, dir);
        // dispose() deletes the file earlier; deleteOnExit covers instances never disposed.
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Allocates the hash table of a part, evicting least recently used parts
     * when the cache would exceed cacheMax.  An evicted table of the same
     * length is reused.
     * @param part The current Part object.
     * @param clear Whether to zero a reused hash table.
     */
    protected void allocate(Part part, boolean clear)
    throws IOException {
        int[] tt = null;
        int plen = part.len;
        int len = plen * 4;
        // The new table is charged before eviction: partLength 1024 adds 4096 bytes. Parts are
        // then dropped from the head of partUsage, the least recently used, until the total is
        // back within cacheMax.
        cacheSize += len;
        if (cacheSize > cacheMax) {
            Iterator i = partUsage.iterator();
            while (i.hasNext()) {
                Part p = (Part)i.next();
                if (p.tab != null) {
                    // A modified table is written out before it is dropped, otherwise its changes
                    // would be lost.
                    if (p.mod) {
                        flush(p);
                        p.mod = false;
                    }
                    // Only a table of the same length can be reused; if several are evicted, the
                    // last match is kept.
                    if (p.len == plen)
                        tt = p.tab;
                    p.tab = null;
                    cacheSize -= p.len * 4;
                    if (cacheSize <= cacheMax)
                        break;
                }
            }
        }
        if (tt != null) {
            part.tab = tt;
            // load passes false because it overwrites every slot. A new part passes true because
            // its table must start all 0.
            if (clear) {
                Arrays.fill(tt, 0);
            }
        } else
            part.tab = new int[part.len];
    }

    /**
     * Loads the given part into the cache.
     * @param part A Part object to contain the information.
     * @throws IOException If an I/O error occurs.
     */
    protected void load(Part part)
    throws IOException {
        // A table is only null after eviction, which flushed it if modified, so the file holds its
        // current contents.
        allocate(part, false);
        int len = part.len;
        int[] t = part.tab;
        raf.seek(part.ofs);
        raf.read(rwb, 0, len * 4);
        int o = 0;
        for (int c = 0; c < len; c++) {
            t[c] = Data.getInt(rwb, o);
            o += 4;
        }
    }

    /**
     * Writes a given part to the file.
     * @param part The Part object containing the current information.
     * @throws IOException If an I/O error occurs.
     */
    protected void flush(Part part)
    throws IOException {
        int len = part.len;
        int[] t = part.tab;
        int o = 0;
        for (int c = 0; c < len; c++) {
            Data.setInt(rwb, o, t[c]);
            o += 4;
        }
        // Each part is written back to its own fixed slot of len * 4 bytes starting at ofs.
        raf.seek(part.ofs);
        raf.write(rwb, 0, o);
    }

    /**
     * Gets the number of Int elements added to the set.
     * @return The number of Int elements in the set.
     */
    public int size() {
        return size;
    }

    /**
     * Adds the Int to the set.
     * @param id The Int.
     * @throws IOException If an I/O error occurs.
     */
    public void put(int id) throws IOException {		
        // 0 marks an empty hash slot, so it is tracked by a flag instead of in a part.
        if (id == 0) {
            if (!hasZero) {
                hasZero = true;
                size++;
            }
            return;
        }

        Part toUse = null;
        // Every part whose window covers id is checked. Only those whose stored lo..hi also covers
        // it are loaded for the duplicate test, and the first covering part that is not full
        // becomes the target.
        for (int c = 0; c < partCount; c++) {
            Part part = (Part)parts.get(c);
            if ((part.min <= id) && (part.max >= id)) {
                // Check if within known good range.
                if ((part.lo <= id) && (part.hi >= id)) {
                    if (part.tab == null)
                        load(part);
                    if (part.has(id))
                        return;
                }
                if ((toUse == null) && !part.isFull())
                    toUse = part;
            }
        }
        Part part = toUse;
        if (part == null) {
            // Create part.
            long ofs = fileSize;

            // The window starts at id rounded down to a multiple of 256. Example: id 1000 gives
            // min 768, and with the default range max is 768 + 999999 = 1000767.
            int min = id & ~0xff;
            int max = min + (maxPartRange - 1);

            int len = partLength;
            // New parts are appended to the file, so offsets grow by len * 4 bytes per part.
            fileSize += len * 4;
            part = new Part(ofs, min, max, len);
            parts.add(part);
            partCount++;
            allocate(part, true);
            part.mod = true;
        } else {
            if (part.tab == null)
                load(part);
        }

        // Update part usage queue.
        partUsage.remove(part);
        // The tail of partUsage is the most recently used part; allocate() evicts from the head.
        partUsage.add(part);

        part.put(id);
        part.mod = true;
        // Every part that could hold id was checked above, so id is new here.
        size++;
    }

    /**
     * Determines whether an Int already exists in the set.
     * @param id The Int.
     * @return True if it does.
     * @throws IOException If an I/O error occurs.
     */
    public boolean has(int id) throws IOException {
        if (id == 0)
            return hasZero;

        for (int c = 0; c < partCount; c++) {
            Part part = (Part)parts.get(c);
            // The lo..hi test lets parts that cannot contain id be skipped without loading.
            if ((part.min <= id) && (part.max >= id) &&
                (part.lo <= id) && (part.hi >= id)) {
                if (part.tab == null)
                    load(part);
                if (part.has(id))
                    return true;
            }
        }
        return false;
    }

    /**
     * Dispose any resources held, such as files, prior to this instance
     * being discarded by Garbage Collection.
     * @throws IOException If an I/O error occurs.
     */
    public void dispose()
    throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
        if (file != null) {
            // Fields are nulled after closing and deleting, so a second dispose(), as from
            // finalize(), does nothing.
            file.delete();
            file = null;
        }
    }

    /**
     * Ensures that any currently open files expire cleanly by using
     * the dispose method.
     * @throws Throwable If an error occurs.
     */
    @Override
    protected void finalize()
    throws Throwable {
        dispose();
    }

    /**
     * Gets the File currently used as the backing store for the Int set.
     * @return The File currently used as the backing store for the
     * Int set.
     */
    public File getFile() {
        return file;
    }

    /**
     * Sets the File currently used as the backing store for the Int set.
     * @param file The File currently used as the backing store for the
     * Int set.
     */
    protected void setFile(File file) {
        // Only the field changes; raf stays open on the file it was created with, and dispose()
        // deletes whichever file this field holds.
        this.file = file;
    }

    /**
     * Gets the current logical data size of the backing store file in bytes.
     * @return The current logical length of the backing store file in bytes.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Sets the current logical data size of the backing store file in bytes.
     * @param fileSize The new logical length (in bytes) of the backing store
     * file.
     */
    protected void setFileSize(long fileSize) {
        // The next new part takes this value as its file offset.
        this.fileSize = fileSize;
    }

}
