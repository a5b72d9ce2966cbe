package com.dravivik.util.large;

import com.dravivik.util.buffer.IntInput;
import com.dravivik.util.buffer.IntOutput;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * This class wraps a LargeIntSet to avoid queueing the same Int more than
 * once, while holding the queued Ints in a list of 'chunked' int arrays.
 */
public class LargeIntQueue
implements IntInput, IntOutput {

    /**
     * The initial capacity of the queue array.
     */
    private int initCapacity = 64;

    /**
     * The chunk increment capacity of the queue array.
     */
    private int incrementCapacity = 64;

    /**
     * Whether we've already put ID 0.
     */
    private boolean zeroDone = false;

    /**
     * The LargeIntSet we're using to ensure unique IDs have been put on the
     * queue only.
     */
    private LargeIntSet done;

    /**
     * The queue of growing int arrays that make up the queue.
     */
    private List queue;

    /**
     * The current read queue buffer index.
     */
    private int rBufIndex;

    /**
     * The current read queue buffer.
     */
    private int[] rBuf;

    /**
     * The read queue buffer length.
     */
    private int rLen = 0;

    /**
     * The read queue buffer position (index).
     */
    private int rPos = 0;

    /**
     * The current write queue buffer index.
     */
    private int wBufIndex;

    /**
     * The current write queue buffer.
     */
    private int[] wBuf;

    /**
     * The write queue buffer length.
     */
    private int wLen = 0;

    /**
     * The write queue buffer position (index).
     */
    private int wPos = 0;
    
    /**
     * The directory in which the LargeIntSet's temporary file is written.
     */
    private File tempDir;

    /**
     * The cache size used internally for the LargeIntSet.
     */
    private int cacheSize;
    
    /**
     * The part length used internally for the LargeIntSet.
     */
    private int partLength;
    
    /**
     * The maximum part range used internally for the LargeIntSet.
     */
    private int maxPartRange;

    /**
     * Creates a new instance of LargeIntQueue.
     * <p>
     * The cache size is the approximate number of bytes for the cache of 
     * internal data being held in memory at a given time.  The part length is
     * the part number of Int elements in each 'chunk' (used for hash table
     * capacity and growth purposes) of the internally hashed IDs.
     * 
     * @param cacheSize The approximate size in bytes of the cache.
     * @param partLength The part length in elements.
     * @param incrementCapacity The chunk increment capacity of the queue array.
     * @throws IOException If an I/O error occurs.
     */
    public LargeIntQueue(File tempDir, int cacheSize, int partLength,
    int maxPartRange, int initCapacity, int incrementCapacity)
    throws IOException {
        // clear() is called last because it reads tempDir, cacheSize, partLength, maxPartRange and
        // initCapacity to build the set and the first chunk, so every field must be assigned
        // before it.
        super();
        this.tempDir = tempDir;
        this.cacheSize = cacheSize;
        this.partLength = partLength;
        this.maxPartRange = maxPartRange;
        this.initCapacity = initCapacity;
        this.incrementCapacity = incrementCapacity;
        clear();
    }

    /**
     * Gets the LargeIntSet that's been used to track which Ints have been
     * written.  Useful to find out the total number ever written, for
     * example to calculate progress percentages.
     * @return The LargeIntSet.
     */
    public LargeIntSet getDone() {
        return done;
    }

    /**
     * Gets the number of Ints currently contained within the queue.
     * @return The number of Ints currently contained within the queue.
     */
    public int size() {
        // With both ends in one chunk the count is the gap between them. Otherwise it is the rest
        // of the read chunk, plus every chunk in between, plus wPos. Example: rLen 64 and rPos 60,
        // one middle chunk of 64, wPos 10 gives 4 + 64 + 10 = 78.
        if (rBufIndex == wBufIndex)
            return wPos - rPos;
        int rc = rLen - rPos;
        for (int c = rBufIndex + 1; c < wBufIndex; c++)
            rc += ((int[])queue.get(c)).length;
        rc += wPos;
        return rc;
    }

    /**
     * Empties the queue effectively returning it to it's initial state.
     * @throws IOException If an I/O error occurs.
     */
    public void clear()
    throws IOException {
        // The old set is disposed, which deletes its temp file, and a fresh set is made. Chunks
        // already in the list are kept and reused; only the positions are reset.
        zeroDone = false;
        if (done != null)
            done.dispose();
        done = new LargeIntSet(tempDir, cacheSize, partLength, maxPartRange);

        // Initialise our queue.
        if (queue == null)
            queue = new LinkedList();
        // The list always holds at least one chunk, so rBuf and wBuf are never null after clear().
        if (queue.isEmpty())
            queue.add(new int[initCapacity]);
        rBufIndex = 0;
        rBuf = (int[])queue.get(rBufIndex);
        rLen = rBuf.length;
        rPos = 0;
        wBufIndex = 0;
        wBuf = (int[])queue.get(wBufIndex);
        wLen = wBuf.length;
        wPos = 0;
    }

    /**
     * Determines whether there are Ints currently waiting to be read.
     * @return True if there Ints waiting to be read.
     */
    public boolean available() {
        // The queue is empty exactly when both the chunk indexes and the positions match.
        return (rPos != wPos) || (rBufIndex != wBufIndex);
    }

    /**
     * Reads the next available Int from the dynamically growing 'chunked' 
     * memory list queue.
     * @return The next available Int.
     * @throws IOException If an I/O error occurs.
     */
    public int read()
    throws IOException {
        // No emptiness check is made, so callers test available() first.
        int rc = rBuf[rPos++];
        if (rPos >= rLen) {
            // rBufIndex stays 0, so a used-up read chunk is taken off the head and appended to the
            // tail for write() to reuse. Removing the head shifts every chunk down by one, so
            // wBufIndex is decremented to keep naming the same array.
            queue.remove(rBufIndex);
            queue.add(rBuf);
            wBufIndex--;
            rBuf = (int[])queue.get(rBufIndex);
            rPos = 0;
            rLen = rBuf.length;
        }
        return rc;
    }

    /**
     * Reads from the queue into the specified OutputStream the number of Int 
     * elements indicated, using big endian byte order (most significant byte 
     * first).
     * @param out The OutputStream to write to.
     * @param len The number of Int elements to read.
     * @throws IOException If an I/O error occurs.
     */
    public void read(DataOutputStream out, int len)
    throws IOException {
        // Each element goes through read(), so len must not exceed size().
        for (int c = 0; c < len; c++)
            out.writeInt(read());
    }

    /**
     * Reads from the queue into the specified Int array the number of Int 
     * elements specified by len, starting at index offset.
     * @param dst The Int array to read to.
     * @param ofs The index offset in the array at which to start.
     * @param len The number of Int elements to read.
     * @throws IOException If an I/O error occurs.
     */
    public void read(int[] dst, int ofs, int len)
    throws IOException {
        int end = ofs + len;
        while (ofs < end)
            dst[ofs++] = read();
    }

    /**
     * Reads from the specified InputStream into the queue the number of Int 
     * elements indicated, using big endian byte order as produced by the
     * read(DataOutputStream, int) method, filtering out duplicates.
     * @param in The InputStream to read from.
     * @param len The number of Int elements to read.
     * @throws IOException If an I/O error occurs.
     */
    public void write(DataInputStream in, int len)
    throws IOException {
        // Exactly len ints are consumed from the stream, but duplicates are dropped, so fewer may
        // be queued.
        for (int c = 0; c < len; c++)
            write(in.readInt());
    }

    /**
     * Allocates a new write buffer array.  Subclasses may override this.
     * @return The allocated write buffer array.
     */
    protected int[] allocate() {
        // Called only when no recycled chunk follows the write chunk in the list.
        return new int[incrementCapacity];
    }

    /**
     * Writes the nominated Int to the dynamically growing 'chunked' memory
     * list queue, filtering out any Ints previously added to the queue.
     * @param i The Int to write.
     * @throws IOException If an I/O error occurs.
     */
    public void write(int i)
    throws IOException {		
        // 0 is tracked by this flag and never enters done, so getDone().size() does not count a
        // written 0.
        if (i == 0) {
            if (zeroDone)
                return;
            zeroDone = true;
        } else {
            if (done.has(i))
                return;
            // Recorded before queueing, so any later write of the same value is skipped.
            done.put(i);
        }
        wBuf[wPos++] = i;
        // The write position is advanced past a full chunk at once, so wBuf always has room for
        // the next write.
        if (wPos >= wLen) {
            wBufIndex++;
            // A recycled chunk already sitting after the write chunk is used before a new one is
            // allocated.
            if (wBufIndex < queue.size()) {
                wBuf = (int[])queue.get(wBufIndex);
                wPos = 0;
                wLen = wBuf.length;
            } else {
                wBuf = allocate();
                wPos = 0;
                wLen = wBuf.length;
                queue.add(wBuf);
            }
        }
    }

    /**
     * Writes the specified number of Int elements to the queue from the given
     * Int array, filtering out duplicated from previously written Ints.  See
     * the write(int) method for a description of the filtering behaviour.
     * @param src The Int array to read from.
     * @param ofs The index offset in the array at which to start.
     * @param len The number of Int elements to write.
     * @throws IOException If an I/O error occurs.
     */
    public void write(int[] src, int ofs, int len)
    throws IOException {
        // Each element is filtered on its own, so repeats inside src are dropped as well.
        int end = ofs + len;
        while (ofs < end)
            write(src[ofs++]);
    }

    /**
     * Dispose any resources held, such as files, prior to this instance
     * being discarded by Garbage Collection.
     * @throws IOException If an I/O error occurs.
     */
    public void dispose()
    throws IOException {
        // clear() creates a new list and set when these are null, so it can rebuild the queue
        // after dispose().
        queue = null;
        rBuf = null;
        wBuf = null;
        if (done != null)
            done.dispose();
        done = null;
    }

}
