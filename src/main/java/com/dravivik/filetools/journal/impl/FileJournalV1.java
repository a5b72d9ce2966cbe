/*
 * Keeps a journal of entries in a single random-access file. The file has a fixed header holding a
 * magic number, a version and the offsets of the first entry and of the footer, followed by
 * tagged, length-prefixed entry records and a footer magic number. appendEntry writes each new
 * record where the footer was and moves footerOffset past it. The header and footer on disk are
 * only brought up to date by flush or close, and opening an existing file checks both. Cursors
 * walk the records from firstOffset up to the current footerOffset by way of loadEntry.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;
import com.dravivik.filetools.journal.FileJournalCursor;
import com.dravivik.filetools.journal.FileJournalEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;

public class FileJournalV1 extends AbstractFileJournal {

	private static final int VERSION_1 = 1;
	private static final int VERSION = VERSION_1;

	// JournalHeader:
	//  int HEADER_MAGIC
	//  int version
	//  long firstOffset
	//  long footerOffset
	// JournalEntry:
	//  int TAG_ENTRY
	//  int length
	//  byte[] entryData

	private static final int HEADER_LENGTH = 4 + 4 + 8 + 8;
	private static final int HEADER_MAGIC = -1712251380;
	private static final int FOOTER_MAGIC = 871439879;

	private static final int TAG_ENTRY = 2007914545;
	/**
	 * Upper bound on a record's length accepted on read, which limits how much a corrupt length
	 * can make readEntry allocate.
	 */
	private static final int MAX_ENTRY_SIZE = 16384;

	private RandomAccessFile raf;
	private boolean closed;

	/**
	 * Shared with every Cursor, whose hasNext reads footerOffset live, so records appended after a
	 * cursor is created are still reached.
	 */
	private long firstOffset, footerOffset;

	/**
	 * Reused serialization buffers: each write or read goes through these single instances, which
	 * is why the methods using them are synchronized.
	 */
	private Baos baos = new Baos();
	private DataOutputStream dos = new DataOutputStream(baos);

	private Bais bais = new Bais(new byte[1024]);
	private DataInputStream dis = new DataInputStream(bais);

	protected class Cursor implements FileJournalCursor {
		private long offset;
		private FileJournalEntry current;
		public Cursor(long ofs) {
			offset = ofs;
		}
		public void close() {
			offset = -1;
			current = null;
		}
		public boolean hasNext() {
			return (offset < footerOffset);
		}
		/**
		 * Moves offset to the end of the record just read, so repeated calls step through
		 * consecutive records.
		 */
		public FileJournalEntry nextEntry() throws IOException {
			current = new FileJournalEntry();
			offset = loadEntry(offset, current);
			return current;
		}
		public FileJournalEntry getEntry() {
			return current;
		}
		public FileJournal getJournal() {
			return FileJournalV1.this;
		}
	}

	public FileJournalV1(File journalFile, boolean readOnly) throws IOException {
		super(journalFile, readOnly);
		boolean exists = journalFile.exists();
		String mode = readOnly ? "r" : "rw";
		raf = new RandomAccessFile(journalFile, mode);
		// A corrupt header or footer closes the file before rethrowing, so a failed open leaves no
		// open handle.
		if (exists) {
			try {
				readHeader();
				readFooter();
			}
			catch (IOException e) {
				raf.close();
				throw e;
			}
		}
		else {
			// The header is written while both offsets are still zero; flush rewrites it once they
			// have been set below.
			writeHeader();
			firstOffset = HEADER_LENGTH;
			footerOffset = firstOffset;
		}
	}

	protected synchronized void writeHeader() throws IOException {
		raf.seek(0L);
		raf.writeInt(HEADER_MAGIC);
		raf.writeInt(VERSION);
		raf.writeLong(firstOffset);
		raf.writeLong(footerOffset);
	}

	protected synchronized void readHeader() throws IOException {
		raf.seek(0L);
		int magic = raf.readInt();
		if (magic != HEADER_MAGIC) throw new StreamCorruptedException(
			"Invalid journal file magic: " + magic + " != " + HEADER_MAGIC);
		int version = raf.readInt();
		// Versions 0 and 1 are accepted.
		if (version < 0 || version > VERSION_1)
			throw new StreamCorruptedException("Invalid journal file version: " + version);
		long first = raf.readLong();
		if (first < HEADER_LENGTH) throw new StreamCorruptedException(
			"Invalid journal file entry offset: " + first + " < " + HEADER_LENGTH);
		long footer = raf.readLong();
		// Requiring footer >= first means an empty journal has both offsets equal.
		if (footer < first) throw new StreamCorruptedException(
			"Invalid journal file footer offset: " + footer + " < " + first);
		firstOffset = first;
		footerOffset = footer;
	}

	protected synchronized void writeFooter() throws IOException {
		raf.seek(footerOffset);
		raf.writeInt(FOOTER_MAGIC);
	}

	protected synchronized void readFooter() throws IOException {
		raf.seek(footerOffset);
		int magic = raf.readInt();
		if (magic != FOOTER_MAGIC) throw new StreamCorruptedException(
			"Invalid journal file footer: " + magic + " != " + FOOTER_MAGIC);
	}

	/**
	 * In read-only mode nothing is written, so the header and footer stay as loaded.
	 */
	public synchronized void flush() throws IOException {
		if (readOnly) return;
		writeHeader();
		writeFooter();
	}

	public synchronized void close() throws IOException {
		if (closed) return;
		try {
			// closed is set and the file is closed in finally, so a failed flush still releases
			// the file and a second close does nothing.
			flush();
			dos.close();
			baos.close();
		}
		finally {
			closed = true;
			raf.close();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Appending overwrites the old footer. Until flush runs, the file on disk has no valid footer
	 * at the new end.
	 */
	public synchronized void appendEntry(FileJournalEntry entry) throws IOException {
		raf.seek(footerOffset);
		writeEntry(entry);
		footerOffset = raf.getFilePointer();
	}

	protected synchronized void writeEntry(FileJournalEntry entry) throws IOException {
		int len;
		byte[] buf;
		try {
			// The entry is serialized into memory first, so its byte length is known before the
			// length field is written.
			baos.reset();
			entry.write(dos);
		}
		finally {
			dos.flush();
		}
		len = baos.size();
		buf = baos.getBuffer();
		raf.writeInt(TAG_ENTRY);
		raf.writeInt(len);
		raf.write(buf, 0, len);
	}

	public FileJournalCursor createCursor() {
		return new Cursor(firstOffset);
	}

	protected synchronized long loadEntry(long offset, FileJournalEntry entry) throws IOException {
		raf.seek(offset);
		readEntry(entry);
		return raf.getFilePointer();
	}

	protected synchronized void readEntry(FileJournalEntry entry) throws IOException {
		int tag = raf.readInt();
		if (tag != TAG_ENTRY) throw new StreamCorruptedException(
			"Invalid journal entry tag: " + tag + " (offset=" + raf.getFilePointer() + ")");
		int len = raf.readInt();
		if (len < 0 || len > MAX_ENTRY_SIZE) throw new StreamCorruptedException(
			"Invalid journal entry size: " + len);
		// A record larger than the current buffer gets a new array. bais is then pointed at
		// exactly len bytes, so entry.read cannot read past the record.
		byte[] buf = this.bais.getBuffer();
		if (len > buf.length) buf = new byte[len];
		raf.readFully(buf, 0, len);
		this.bais.reset(buf, 0, len);
		entry.read(dis);
	}

}
