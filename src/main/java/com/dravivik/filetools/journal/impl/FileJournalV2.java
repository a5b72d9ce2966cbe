/*
 * Stores journal entries in a random-access file laid out as a 24-byte header, a chain of
 * length-prefixed blocks and a footer marker that is rewritten after each block write. Opening a
 * non-empty file reads the header and walks the blocks from the first offset up to the footer,
 * building a doubly linked list of Block descriptors; an empty file gets a fresh header and
 * footer. appendEntry serializes each entry into an in-memory NewBlock at the list's tail.
 * flushNewBlock writes that block as a plain or zip block at the footer position and puts a
 * file-backed descriptor in its place. Cursors read blocks back through BlockStream, whose reads
 * go through the synchronized load methods that seek the shared file.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * version: 2
 * 
 * header
 * 0000  -----  header magic [4 bytes]
 * 0004  -----  version: 2 [4 bytes]
 * 0008  -----  first block offset [8 bytes]
 * 0010  -----  reserved space [8 bytes]
 * 
 * 0018  -----  blocks
 * 
 *               block magic (normal or zip) [4 bytes]
 *               block length, including the block header [4 bytes]
 *               data: entries, or zip data with a single entry [bfj]
 * 
 * N    footer
 * N+   -----  footer magic [4 bytes]
 *
 */
public class FileJournalV2 extends AbstractFileJournal {

    // constants
    @SuppressWarnings("hiding")
    private static final int VERSION_2 = 2;
    /**
     * writeHeader stores this value. readHeader accepts versions 0 up to it, and flush rewrites
     * the header only when a lower version was read.
     */
    private static final int VERSION = VERSION_2;
    /**
     * 4-byte magic, 4-byte version and two 8-byte longs make 24 bytes, so a new file's first block
     * starts here.
     */
    private static final int HEADER_LENGTH = 24;
    /**
     * Block magic plus int block length. Stored block lengths include these 8 bytes, so the
     * payload spans offset + 8 to offset + length.
     */
    private static final int BLOCK_HEADER_LENGTH = 8;
    
    /**
     * Compared with values from readInt to tell the header, footer and block kinds apart.
     * NEW_MAGIC only tags in-memory blocks and is never written to the file. ENTRY_MAGIC heads
     * each entry and also marks a legacy block that starts directly with an entry.
     */
    private static final int HEADER_MAGIC = -1712251380;
    private static final int FOOTER_MAGIC = 871439879;
    private static final int NEW_MAGIC = 953634449;
    private static final int BLOCK_MAGIC = -1278815609;
    private static final int ZIP_MAGIC = -991499821;
    private static final int ENTRY_MAGIC = 2007914545;
    
    // ZIP entry name
    private static final String ZIP_ENTRY_NAME = "bfj";
    
    // 1MB
    private static final int MB = 1024 * 1024;
    
    // maximum block length: 256MB
    private static final int MAX_BLOCK_LENGTH = 256 * MB;
    
    // flush out each MB
    private static final int DEFAULT_FLUSH_THRESHOLD = 1 * MB;
    
    // data members    
    private RandomAccessFile raf;
    /**
     * Set by close; a second close then returns at once.
     */
    private boolean closed;
    /**
     * Version read from the header, or VERSION once writeHeader has run.
     */
    private int version;
    /**
     * Offset of the first block, at least HEADER_LENGTH.
     */
    private long firstOffset;
    /**
     * For legacy data, readBlocks takes this header field as the end offset of the headerless
     * region.
     */
    private long reserved;
    /**
     * Position of the footer magic and of the next flushed block. It is -1 between readHeader and
     * readBlocks finding the footer.
     */
    private long footerOffset;
    /**
     * Head and tail of the block list in file order. The tail can be the unflushed NewBlock.
     */
    private Block firstBlock;
    private Block lastBlock;
    
    /**
     * Pending in-memory block, or null when nothing is buffered. When set, it is also lastBlock.
     */
    private NewBlock newBlock;
    /**
     * Counted in bytes of buffered entry data before any compression.
     */
    private int flushThreshold = DEFAULT_FLUSH_THRESHOLD;
    
    /**
     * False by default, so flushed blocks are zip-compressed.
     */
    private boolean uncompressed;
    
    // a in-memory buffer
    private Baos baos = new Baos();
    
    /**
     * Scratch stream reused by appendEntry to serialize each entry, only under the instance lock.
     */
    private DataOutputStream dos = new DataOutputStream(baos);
    
    /************************************************************
     * 
     * Block classes
     * 
     ************************************************************/
    protected abstract class Block {
        
        /**
         * Links kept in file order. flushNewBlock copies them to splice a written block into the
         * NewBlock's place.
         */
        protected Block prev;
        
        protected Block next;
        
        /**
         * The magic that identifies the block kind.
         */
        protected int type;
        
        /**
         * File offset of the block's first byte, or -1 while the block exists only in memory.
         */
        protected long offset;
        
        /**
         * For plain and zip blocks this includes the 8-byte header. For legacy blocks it is the
         * byte count up to the reserved end. For NewBlock it is the number of bytes buffered.
         */
        protected int length;
        
        public Block(int type, long offset, int length) {
            this.type = type;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public String toString() {
            return super.toString() 
                    + "[offset=" + offset + ", length=" + length + "]";
        }
        
        /**
         * Returns the block's entry bytes without any block header, so Cursor.jump can read
         * type/length pairs straight from it.
         */
        public abstract InputStream createInputStream() throws IOException;
    }
    
    /**
     * Collects appended entry bytes in memory until flushNewBlock writes them out.
     */
    protected class NewBlock extends Block {
        
        private Baos baos;
        
        public NewBlock(int type) throws IOException {
            super(type, -1, 0);
            offset = -1;
            length = 0;
            baos = new Baos();
        }
        
        /**
         * The stream is bounded by length at the time of the call, so a cursor sees only the
         * entries appended up to then.
         */
        public synchronized InputStream createInputStream() throws IOException {
            byte[] buf = baos.getBuffer();
            return new ByteArrayInputStream(buf, 0, length);
        }
        
        /**
         * Writes at the file's current position, so the caller must seek first. flushNewBlock
         * seeks and writes the block header before calling this.
         */
        public synchronized void flush(RandomAccessFile raf) throws IOException {
            byte[] buf = baos.getBuffer();
            raf.write(buf, 0, length);
        }
        
        public synchronized void flush(OutputStream out) throws IOException {
            byte[] buf = baos.getBuffer();
            out.write(buf, 0, length);
        }
        
        /**
         * Non-positive lengths are ignored, so length always equals the bytes written into baos.
         */
        public synchronized void append(byte[] b, int off, int len) throws IOException {
            if (len < 1)
                return;
            baos.write(b, off, len);
            length += len;
        }
        
        public synchronized void close() throws IOException {
            baos.close();
        }
    }
    
    /**
     * Payload is a zip archive holding a single entry named bfj that contains the entry bytes.
     */
    protected class ZipBlock extends Block {
        
        public ZipBlock(int type, long offset, int length) {
            super(type, offset, length);
        }
        
        public InputStream createInputStream() throws IOException {
            return createZipInputStream(this);
        }
    }
    
    protected class NormalBlock extends Block {
        
        public NormalBlock(int type, long offset, int length) {
            super(type, offset, length);
        }
        
        public InputStream createInputStream() throws IOException {
            return createBlockInputStream(this);
        }
    }
    
    /**
     * Has no block header: entries start at offset and run for remainingLength bytes.
     */
    protected class LegacyBlock extends Block {
        
        public LegacyBlock(int type, long offset, int remainingLength) {
            super(type, offset, remainingLength);
        }
        
        public InputStream createInputStream() throws IOException {
            return createLegacyInputStream(this);
        }
    }
    
    /***********************************************
     * 
     * a InputStream of block
     *
     ***********************************************/
    protected class BlockStream extends InputStream {

        /**
         * Reads the file range [ofs, end); ofs advances as bytes are consumed.
         */
        private long ofs;
        private long end;
        
        public BlockStream(long ofs, long end) {
            this.ofs = ofs;
            this.end = end;
        }
        
        public int read(byte[] b, int off, int len) throws IOException {
            // Clamps to the bytes left. For example, ofs=100, end=104 and len=8192 request 4
            // bytes; at ofs=104 n is 0 and -1 signals end of block.
            int n = (int) Math.min(len, end - ofs);
            if (n < 1)
                return -1;
            // Each call seeks inside load, so several streams over the same file can interleave.
            int r = load(ofs, b, off, n);
            if (r > 0)
                ofs += r;
            return r;
        }
        
        public int read() throws IOException {
            if (ofs >= end)
                return -1;
            // load returns -1 at the physical end of the file, even before end is reached.
            int r = load(ofs);
            if (r < 0)
                return -1;
            ofs++;
            return r;
        }
    }
    
    /***********************************************************
     * 
     * a cursor
     * 
     ***********************************************************/
    protected class Cursor implements FileJournalCursor {

        /**
         * block is the one being read and input streams over it. nextEntry is read ahead so that
         * hasNext needs no I/O.
         */
        private Block block;
        private DataInputStream input;
        private FileJournalEntry currEntry;
        private FileJournalEntry nextEntry;
        
        /**
         * Prefetches the first entry. A null firstBlock gives a cursor with no entries.
         */
        public Cursor() throws IOException {
            block = firstBlock;
            jump();
        }
        
        public void close() throws IOException {
            currEntry = null;
            nextEntry = null;
            block = null;
            if (input != null) {
                input.close();
                input = null;
            }
        }

        public boolean hasNext() throws IOException {
            return (nextEntry != null);
        }

        /**
         * Returns the prefetched entry and reads ahead the next one. After the last entry this
         * returns null.
         */
        public FileJournalEntry nextEntry() throws IOException {
            currEntry = nextEntry;
            jump();
            return currEntry;
        }

        public FileJournalEntry getEntry() {
            return currEntry;
        }

        public FileJournal getJournal() {
            return FileJournalV2.this;
        }
        
        /**
         * Reads the next entry header. Only ENTRY_MAGIC is accepted, and entry.read consumes the
         * body; len is only used in the error message.
         */
        protected void jump() throws IOException {
            if (block == null) {
                nextEntry = null;
                return;
            }
            // A new object each time, so entries already returned are not overwritten.
            FileJournalEntry entry = new FileJournalEntry();
            for (;;) {
                int type;
                int len;
                try {
                    if (input == null)
                        input = new DataInputStream(block.createInputStream());
                    type = input.readInt();
                    len = input.readInt();
                } catch (EOFException e) {
                    // EOFException while reading the header means the block holds no more entries,
                    // so the cursor moves on to the next block.
                    block = nextBlock(block);
                    if (block == null) {
                        nextEntry = null;
                        return;
                    }
                    // Closes the finished block's stream before the next block's stream is opened.
                    if (input != null) {
                        input.close();
                    }
                    input = null;
                    continue;
                }
                switch (type) {
                case ENTRY_MAGIC :
                    entry.read(input);
                    nextEntry = entry;
                    return;
                default :
                    throw new StreamCorruptedException(
                            "Invalid block entry: type=" + type 
                            + ", len=" + len 
                            + ", block=" + block);
                }
            }
        }
    }
    
    /**********************************************
     * 
     * ctor
     * 
     **********************************************/
    public FileJournalV2(File journalFile, boolean readOnly) throws IOException {
        // Mode "rw" creates a missing file. Mode "r" requires an existing one.
        super(journalFile, readOnly);
        String mode = readOnly ? "r" : "rw";
        raf = new RandomAccessFile(journalFile, mode);
        // A non-empty file is parsed. A zero-length file is set up as a new journal.
        if (raf.length() > 0) {
            try {
                readHeader();
                readBlocks();
            } catch (IOException e) {
                // Closes the handle before rethrowing, so a failed parse leaves no open file.
                raf.close();
                throw e;
            }
        } else {
            // A new file holds only the header and a footer at offset 24.
            version = VERSION;
            firstOffset = HEADER_LENGTH;
            footerOffset = firstOffset;
            writeHeader();
            writeFooter();
        }
    }
    
    /***************************************************
     * 
     * file operations
     * 
     ***************************************************/
    protected synchronized void writeHeader() throws IOException {
        // Always writes the current VERSION and updates version, so an older file's header is
        // upgraded in place.
        raf.seek(0);
        raf.writeInt(HEADER_MAGIC);
        raf.writeInt(VERSION);
        version = VERSION;
        raf.writeLong(firstOffset);
        raf.writeLong(reserved);
    }
    
    /**
     * Each field is validated before any state is assigned, so a bad header leaves the fields
     * unchanged.
     */
    protected synchronized void readHeader() throws IOException {
        raf.seek(0);
        int magic = raf.readInt();
        if (magic != HEADER_MAGIC) {
            throw new StreamCorruptedException("Invalid " +
                    "journal file magic: " + magic + " != " + HEADER_MAGIC);
        }
        int version = raf.readInt();
        if (version < 0 || version > VERSION) {
            throw new StreamCorruptedException("Invalid " +
                    "journal file version: " + version);
        }
        long first = raf.readLong();
        if (first < HEADER_LENGTH) {
            throw new StreamCorruptedException("Invalid " +
                    "journal file block offset: " + first 
                    + " < " + HEADER_LENGTH);
        }
        long reserved = raf.readLong();
        this.version = version;
        this.firstOffset = first;
        this.reserved = reserved;
        // The footer position is unknown until readBlocks reaches it.
        footerOffset = -1;
    }
    
    /**
     * Walks the chain: each block's length gives the next offset, and the walk stops at the footer
     * magic. If the file ends first, readInt throws EOFException.
     */
    protected synchronized void readBlocks() throws IOException {
        long offset = firstOffset;
        for (;;) {
            raf.seek(offset);
            int type = raf.readInt();
            if (type == FOOTER_MAGIC) {
                footerOffset = offset;
                return;
            }
            int len = raf.readInt();
            // Every block length must at least cover the 8-byte block header.
            if (len < BLOCK_HEADER_LENGTH) {
                throw new StreamCorruptedException(
                        "Invalid journal block " +
                        "length: " + len);
            }
            
            Block block;
            switch (type) {
            case BLOCK_MAGIC :
                if (len > MAX_BLOCK_LENGTH) {
                    throw new StreamCorruptedException(
                            "Invalid journal block length: " 
                            + len + " > " + MAX_BLOCK_LENGTH);
                }
                // MAX_BLOCK_LENGTH caps plain and zip blocks at 256MB.
                block = new NormalBlock(type, offset, len);
                break;
            case ZIP_MAGIC :
                if (len > MAX_BLOCK_LENGTH) {
                    throw new StreamCorruptedException(
                            "Invalid journal block length: " 
                                    + len + " > " + MAX_BLOCK_LENGTH);
                }
                block = new ZipBlock(type, offset, len);
                break;
            case ENTRY_MAGIC :
                // Legacy data carries no length, so its extent runs up to the header's reserved
                // offset. For example, offset 24 and reserved 1024 give 1000 bytes, and the walk
                // then continues at 1024.
                long llen = reserved - offset;
                if (llen < 0 || llen > Integer.MAX_VALUE) {
                    throw new StreamCorruptedException(
                            "Invalid legacy journal block length: " + llen);
                }
                len = (int) llen;
                block = new LegacyBlock(type, offset, len);
                break;
            default :
                throw new StreamCorruptedException(
                        "Invalid block type #" + type 
                        + " at offset " + offset);
            }
            
            // Appends to the tail of the list.
            block.prev = lastBlock;
            if (lastBlock == null)
                firstBlock = block;
            else
                lastBlock.next = block;
            lastBlock = block;
            
            // The next block starts right after this one.
            offset += len;
        }
    }
    
    /**
     * Synchronized so the seek and read are not split by another thread using raf. It may return
     * fewer bytes than requested, or -1.
     */
    protected synchronized int load(long offset, byte[] dst, int off, int len) throws IOException {
        raf.seek(offset);
        return raf.read(dst, off, len);
    }
    
    protected synchronized int load(long offset) throws IOException {
        raf.seek(offset);
        return raf.read();
    }
    
    /**
     * Writes only the 4-byte marker at footerOffset and does not truncate the file.
     */
    protected synchronized void writeFooter() throws IOException {
        raf.seek(footerOffset);
        raf.writeInt(FOOTER_MAGIC);
    }
    
    /******************************************************************
     * 
     * operations
     * 
     ******************************************************************/
    public synchronized void flush() throws IOException {
        // Read-only journals never write.
        if (readOnly)
            return;
        
        NewBlock newBlock = this.newBlock;
        if (newBlock == null)
            return;
        // Writes the pending block and clears it, so the next appendEntry starts a new NewBlock.
        flushNewBlock(newBlock);
        this.newBlock = null;
        
        // Once new-format blocks are written, an older header is rewritten as version 2.
        if (version < VERSION_2) {
            writeHeader();
        }
        writeFooter();
    }
    
    /**
     * The finally block marks the journal closed and closes the file even when flush throws.
     */
    public synchronized void close() throws IOException {
        if (closed)
            return;
        try {
            flush();
        } finally {
            closed = true;
            raf.close();
        }
    }
    
    public boolean isClosed() {
        return closed;
    }

    /**
     * The cursor reads the current list, including the buffered bytes of any pending NewBlock.
     */
    public FileJournalCursor createCursor() throws IOException {
        return new Cursor();
    }
    
    /**
     * Skips the block header, opens the zip data and checks that its first entry is named bfj. The
     * returned stream is positioned at that entry's data.
     */
    protected InputStream createZipInputStream(ZipBlock block) throws IOException {
        boolean done = false;
        long offset = block.offset + BLOCK_HEADER_LENGTH;
        long length = block.length - BLOCK_HEADER_LENGTH;
        BlockStream bin = new BlockStream(offset, offset + length);
        try {
            ZipInputStream zin = new ZipInputStream(bin);
            ZipEntry entry = zin.getNextEntry();
            if (entry == null) {
                throw new StreamCorruptedException("No zip block entry: " + block);
            }
            String name = entry.getName();
            if (!ZIP_ENTRY_NAME.equals(name)) {
                throw new StreamCorruptedException("Invalid " +
                        "zip block entry name: " + name 
                        + " != " + ZIP_ENTRY_NAME);
            }
            BufferedInputStream bis = new BufferedInputStream(zin);
            // After success the caller owns the stream. On any failure the finally block closes
            // the underlying BlockStream.
            done = true;
            return bis;
        } finally {
            if (!done)
                bin.close();
        }
    }
    
    /**
     * Same payload range as the zip case, read without decompression.
     */
    protected InputStream createBlockInputStream(NormalBlock block) throws IOException {
        long offset = block.offset + BLOCK_HEADER_LENGTH;
        long length = block.length - BLOCK_HEADER_LENGTH;
        BlockStream bin = new BlockStream(offset, offset + length);
        return new BufferedInputStream(bin);
    }
    
    /**
     * Legacy blocks have no header, so reading starts at the block offset itself.
     */
    protected InputStream createLegacyInputStream(LegacyBlock block) throws IOException {
        long offset = block.offset;
        int length = block.length;
        BlockStream bin = new BlockStream(offset, offset + length);
        return new BufferedInputStream(bin);
    }
    
    /**
     * Synchronized so the link is read under the lock that flushNewBlock holds while relinking.
     */
    protected synchronized Block nextBlock(Block block) {
        return block.next;
    }
    
    /**
     * Serializes the entry as an 8-byte header (ENTRY_MAGIC and body length) followed by the body,
     * adds it to the pending NewBlock, and writes the block out once it reaches flushThreshold.
     */
    public synchronized void appendEntry(FileJournalEntry entry) throws IOException {
        // reserve room for the entry header, then write the entry
        baos.reset();
        dos.writeInt(-1);
        dos.writeInt(-1);
        entry.write(dos);
        byte[] buf = baos.getBuffer();
        // len includes the 8 placeholder bytes.
        int len = baos.size();
        
        // fill in the entry header over the reserved room
        baos.reset();
        dos.writeInt(ENTRY_MAGIC);
        // The length excludes the 8-byte header. For example, a 50-byte body gives len 58, and 50
        // is written here.
        dos.writeInt(len - 8);
        NewBlock block = newBlock;
        // Without a pending block, a new one is started at the list's tail.
        if (block == null) {
            Block lblk = lastBlock;
            if (lblk != null) {
                // A legacy tail is rewritten as a proper block before new blocks are placed after
                // it.
                if (lblk instanceof LegacyBlock) {
                    LegacyBlock legacy = (LegacyBlock) lblk;
                    lblk = migrateLegacyBlock(legacy);
                }
                if (lblk instanceof NormalBlock) {
                    
                }
            }
            // The new block stays in memory with offset -1 until flushNewBlock writes it.
            block = new NewBlock(NEW_MAGIC);
            block.prev = lastBlock;
            if (lastBlock== null)
                firstBlock = block;
            else
                lastBlock.next = block;
            lastBlock = block;
            newBlock = block;
        }
        // Copies the whole record, header included.
        block.append(buf, 0, len);
        // With the default 1MB threshold, the block is written on the first append that brings it
        // to 1048576 bytes or more.
        if (block.length >= flushThreshold) {
            flushNewBlock(block);
            newBlock = null;
        }
    }
    
    /***********
     * 
     * migrate legacy block (without block magic) to a new block
     * 
     * @param legacy the legacy block
     * @return the new block
     * @throws IOException 
     * 
     */
    protected synchronized Block migrateLegacyBlock(LegacyBlock legacy) throws IOException {
        // Copies the legacy bytes into a NewBlock, checks that the count matches exactly, then
        // writes them back at the legacy offset as a plain or zip block, truncates and rewrites
        // the footer.
        long offset = legacy.offset;
        int length = legacy.length;
        int bufSize = 16 * 1024;
        byte[] buf = new byte[bufSize];
        NewBlock newBlock = new NewBlock(NEW_MAGIC);
        InputStream in = legacy.createInputStream();
        try {
            for (;;) {
                int n = in.read(buf);
                if (n < 0)
                    break;
                newBlock.append(buf, 0, n);
            }
            
            // A file that ends before the reserved offset yields fewer bytes than expected and
            // fails here.
            if (newBlock.length != length) {
                throw new StreamCorruptedException(
                        "Invalid legacy block length: " 
                                + newBlock.length + " != " + length);
            }
        } finally {
            in.close();
        }
        
        // The rewritten block goes over the legacy bytes, starting at the same offset.
        footerOffset = offset;
        Block migratedBlock = flushNewBlock(newBlock);
        // Truncates at the end of the rewritten block to drop leftover legacy bytes, for example
        // when the compressed block is shorter. writeFooter then adds the 4-byte footer.
        raf.setLength(footerOffset);
        writeFooter();
        
        return migratedBlock;
    }
    
    protected synchronized Block flushNewBlock(NewBlock newBlock) throws IOException {
        // The block goes where the footer was; the footer is moved to just after it.
        long blockOffset = footerOffset;
        Block block;
        int blockLength;
        if (uncompressed) {
            int type = BLOCK_MAGIC;
            // For example, 1000 buffered bytes give blockLength 1008.
            blockLength = BLOCK_HEADER_LENGTH + newBlock.length;
            raf.seek(blockOffset);
            raf.writeInt(type);
            raf.writeInt(blockLength);
            newBlock.flush(raf);
            block = new NormalBlock(type, blockOffset, blockLength);
        } else {
            int type = ZIP_MAGIC;
            Baos baos = new Baos();
            // Compresses into memory first, so the block length is known before the header is
            // written.
            ZipOutputStream zos = new ZipOutputStream(baos);
            byte[] zip;
            int dataLength;
            try {
                ZipEntry entry = new ZipEntry(ZIP_ENTRY_NAME);
                zos.putNextEntry(entry);
                newBlock.flush(zos);
                zos.closeEntry();
                zos.finish();
                zos.flush();
                dataLength = baos.size();
                zip = baos.getBuffer();
                
                blockLength = BLOCK_HEADER_LENGTH + dataLength;
                raf.seek(blockOffset);
                raf.writeInt(type);
                raf.writeInt(blockLength);
                raf.write(zip, 0, dataLength);
            } finally {
                zos.close();
            }
            block = new ZipBlock(type, blockOffset, blockLength);
        }
    
        // The footer follows the new block, so the next flush appends after it.
        footerOffset = blockOffset + blockLength; 
        writeFooter();

        // The file-backed descriptor takes the NewBlock's place in the list, updating firstBlock
        // or lastBlock at the ends.
        block.prev = newBlock.prev;
        block.next = newBlock.next;
        if (block.prev == null)
            firstBlock = block;
        else
            block.prev.next = block;
        if (block.next == null)
            lastBlock = block;
        else
            block.next.prev = block;
        
        return block;
    }

    /******************************************************************
     * 
     * Accessors
     * 
     ******************************************************************/
    public boolean isUncompressed() {
        // Both block kinds are readable whatever this is set to.
        return uncompressed;
    }

    public void setUncompressed(boolean uncompressed) {
        // Affects only blocks flushed after the change.
        this.uncompressed = uncompressed;
    }
}
