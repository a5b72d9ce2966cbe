/*
 * Holds a growable list of ints in a temporary file split into parts of partSize ints, each part
 * at a fixed byte offset of its index times partSize * 4. A part's values live in an int array
 * loaded on demand, and allocate tries to keep the ints held in memory within cache by evicting
 * loaded parts, writing back those marked modified. get, set and add find the part, load it when
 * its array is null, then read or write one slot. Inner classes expose the list as IntOutput and
 * IntInput streams.
 */
package com.dravivik.util.large;

import com.dravivik.util.Data;
import com.dravivik.util.buffer.IntInput;
import com.dravivik.util.buffer.IntOutput;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class LargeIntArray {
	private int size;
	private File file;
	private RandomAccessFile raf;
	/**
	 * File bytes reserved so far; the next new part starts here.
	 */
	private int fileLength;
	private int partSize;
	private int partLength;
	private List parts;
	private int partCount;
	/**
	 * Ints currently held in part arrays; allocate compares it with cache.
	 */
	private int alloc = 0;
	private int cache = 0;
	/**
	 * Scratch of one part's byte size, shared by flush and load for file transfers.
	 */
	private byte[] fileBuffer;

	protected class Part {
		int fileOffset;
		int[] buf;
		/**
		 * Number of ints in use in the part, and the count that flush and load move.
		 */
		int size;
		boolean modified;

		public Part(int fileOffset) {
			this.fileOffset = fileOffset;
		}
	}

	public LargeIntArray(File tmpDir, int cache, int partSize) throws IOException {
		alloc = 0;
		this.cache = cache;
		this.file = createTempFile(tmpDir);
		this.raf = new RandomAccessFile(file, "rw");
		this.parts = new ArrayList();
		this.partSize = partSize;
		this.partLength = partSize * 4;
		Part part = new Part(0);
		parts.add(part);
		partCount = 1;
		fileLength = partLength;
		this.size = 0;
		fileBuffer = new byte[partLength];
	}

	protected File createTempFile(File tmpDir) throws IOException {
		File tempFile = File.createTempFile("LargeIntArray", ".tmp", tmpDir);
		tempFile.deleteOnExit();
		return tempFile;
	}

	public int size() {
		return size;
	}

	public int get(int i) throws IOException {
		// Index i sits in part i / partSize at slot i % partSize; with partSize 1024, index 2500
		// is part 2, slot 452.
		Part part = (Part) parts.get(i / partSize);
		if (part.buf == null) {
			load(part);
		}
		return part.buf[i % partSize];
	}

	protected void allocate(Part part) throws IOException {
		int[] buf = null;
		// Evicts loaded parts in list order, flushing modified ones first, until another part fits
		// under cache, and reuses the last evicted array; if nothing is loaded, a fresh array is
		// made regardless.
		if (alloc + partSize > cache) {
			for (int i = 0; i < partCount; i++) {
				Part p = (Part) parts.get(i);
				if (p.buf != null) {
					if (p.modified) {
						flush(p);
					}
					buf = p.buf;
					p.buf = null;
					alloc -= partSize;
					if (alloc + partSize <= cache) {
						break;
					}
				}
			}
		}
		part.buf = buf == null ? new int[partSize] : buf;
		alloc += partSize;
	}

	protected void flush(Part part) throws IOException {
		int size = part.size;
		int[] buf = part.buf;
		int i = 0;
		for (int j = 0; j < size; j++) {
			Data.setInt(fileBuffer, i, buf[j]);
			i += 4;
		}
		// Only the part's size ints are written, at its own offset.
		raf.seek(part.fileOffset);
		raf.write(fileBuffer, 0, i);
		part.modified = false;
	}

	protected void load(Part part) throws IOException {
		// Room is made before reading, which may flush and evict other parts.
		allocate(part);
		int size = part.size;
		raf.seek(part.fileOffset);
		raf.read(fileBuffer, 0, size * 4);
		int[] buf = part.buf;
		int i = 0;
		for (int j = 0; j < size; j++) {
			buf[j] = Data.getInt(fileBuffer, i);
			i += 4;
		}
	}

	public void set(int i, int v) throws IOException {
		Part part = (Part) parts.get(i / partSize);
		if (part.buf == null) {
			load(part);
		}
		part.buf[i % partSize] = v;
		// Marking the part modified makes eviction write it back before dropping its array.
		part.modified = true;
	}

	public void add(int v) throws IOException {
		Part part;
		{
			Part p = (Part) parts.get(partCount - 1);
			if (p.size < partSize) {
				part = p;
				if (part.buf == null) {
					load(part);
				}
				part.buf[part.size++] = v;
				part.modified = true;
				size++;
				return;
			}
		}

		// The last part is full, so a new one is placed at fileLength; the file itself grows only
		// when this part is flushed.
		Part p = new Part(fileLength);
		parts.add(p);
		partCount++;
		fileLength += partLength;
		part = p;
		allocate(part);
		part.buf[part.size++] = v;
		part.modified = true;
		size++;
	}

	public void clear() throws IOException {
		if (size < 1) {
			return;
		}
		throw new IOException("TODO clear");
	}

	public void dispose() throws IOException {
		// Fields are nulled after closing and deleting, so later calls to dispose do nothing.
		if (raf != null) {
			raf.close();
			raf = null;
		}
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
	}

	protected class LargeIntOutput implements IntOutput {
		public LargeIntOutput() {
		}

		@Override
		public void write(int value) throws IOException {
			LargeIntArray.this.add(value);
		}

		@Override
		public void write(int[] value, int offset, int length) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void write(DataInputStream in, int count) throws IOException {
			throw new UnsupportedOperationException();
		}
	}

	public IntOutput createIntOutput() {
		return new LargeIntOutput();
	}

	protected class LargeIntInput implements IntInput {
		private int x;

		public LargeIntInput(int pos) {
			x = pos;
		}

		@Override
		public int read() throws IOException {
			// Reads forward from pos, one get per call.
			return LargeIntArray.this.get(x++);
		}

		public void read(int[] value, int offset, int length) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void read(DataOutputStream out, int count) throws IOException {
			throw new UnsupportedOperationException();
		}
	}

	public IntInput createIntInput(int pos) {
		return new LargeIntInput(pos);
	}

	protected class ReverseIntInput implements IntInput {
		private int x;

		public ReverseIntInput(int pos) {
			x = pos;
		}

		@Override
		public int read() throws IOException {
			// The pre-decrement reads the index below pos first: from pos 3, reads return indices
			// 2, 1 and 0.
			return LargeIntArray.this.get(--x);
		}

		public void read(int[] value, int offset, int length) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void read(DataOutputStream out, int count) throws IOException {
			throw new UnsupportedOperationException();
		}
	}

	public IntInput createReverseIntInput(int pos) {
		return new ReverseIntInput(pos);
	}
}
