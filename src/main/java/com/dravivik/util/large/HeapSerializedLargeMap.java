/*
 * Keeps a map in hash blocks allocated from a Heap, each block an open-addressed table of 16-byte
 * slots: an 8-byte key hash followed by an 8-byte data offset. A key's hash picks a home slot, and
 * probing moves slot by slot, wrapping at the block's end, until it reads a slot whose hash is
 * NONE. Hash blocks form a doubly linked list; put first scans the blocks for the hash, then
 * inserts into the last block still under the threshold or appends a new block. The public map
 * methods and insert are synchronized, and they all share the scratch array buf for slot reads and
 * writes.
 */
package com.dravivik.util.large;

import com.dravivik.util.Data;
import com.dravivik.util.heap.Block;
import com.dravivik.util.heap.Heap;
import com.dravivik.util.serializer.Serializer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class HeapSerializedLargeMap extends SerializedLargeMap {
	private static final long NULL_HASH = -1L;
	private static final int LONG_SIZE = 8;
	private static final int HASH_ENTRY_SIZE = LONG_SIZE * 2;
	private static final int MIN_BLOCK_CAPACITY = 4;
	/**
	 * Hash value marking an empty slot; hash never returns 0, so no key hash can be taken for it.
	 */
	private static final long NONE = 0L;

	/**
	 * hashHeap and dataHeap are both set to the heap given to the constructor.
	 */
	protected final Heap hashHeap;
	protected final Heap dataHeap;
	protected final int hashBlockCapacity;
	/**
	 * Half the block capacity; put inserts into a block only while its size is below this, so at
	 * most half of a block's slots are ever filled, leaving empty slots for the probe loops to
	 * stop at.
	 */
	protected final int hashBlockThreshold;
	protected final int hashBlockBytes;
	protected final int dataBlockBytes;
	protected long size;
	protected transient EntrySet entrySet;
	protected HashBlock firstHashBlock;
	protected HashBlock lastHashBlock;
	protected DataBlock firstDataBlock;
	protected DataBlock lastDataBlock;
	/**
	 * Scratch space for one slot, shared by every slot read and write.
	 */
	protected final byte[] buf;

	public HeapSerializedLargeMap(Serializer keySerializer, Serializer valueSerializer, Heap heap, int hashBlockCapacity, int dataBlockBytes) {
		super(keySerializer, valueSerializer);
		hashHeap = heap;
		dataHeap = heap;
		// Capacity 4 is the smallest allowed, giving a threshold of 2 filled slots per block.
		if (hashBlockCapacity < MIN_BLOCK_CAPACITY) {
			throw new IllegalArgumentException("Invalid hashBlockCapacity: " + hashBlockCapacity + " < " + MIN_BLOCK_CAPACITY);
		}
		this.hashBlockCapacity = hashBlockCapacity;
		hashBlockThreshold = hashBlockCapacity / 2;
		hashBlockBytes = hashBlockCapacity * HASH_ENTRY_SIZE;
		this.dataBlockBytes = dataBlockBytes;
		buf = new byte[HASH_ENTRY_SIZE];
	}

	@Override
	public synchronized Set entrySet() {
		EntrySet s;
		return (s = entrySet) == null ? (entrySet = new EntrySet()) : s;
	}

	@Override
	public synchronized boolean isEmpty() {
		return size < 1L;
	}

	@Override
	public synchronized int size() {
		// Sizes above Integer.MAX_VALUE are clamped to it.
		return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)size;
	}

	@Override
	public synchronized int intSize() {
		return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)size;
	}

	@Override
	public synchronized long longSize() {
		return size;
	}

	@Override
	public synchronized BigInteger bigSize() {
		return BigInteger.valueOf(size);
	}

	@Override
	public synchronized int exactIntSize() {
		return size > Integer.MAX_VALUE ? -1 : (int)size;
	}

	@Override
	public synchronized long exactLongSize() {
		return size;
	}

	@Override
	public synchronized BigInteger exactBigSize() {
		return BigInteger.valueOf(size);
	}

	@Override
	public synchronized Object get(Object key) {
		long hk = hash(key);
		int off = offset(hk);
		try {
			// Probes every hash block from the key's home slot; a block's probe ends at its first
			// empty slot.
			for (HashBlock b = firstHashBlock; b != null; b = b.next) {
				int o = off;
				while (true) {
					b.block.read(o, buf, 0, LONG_SIZE);
					long k = Data.getLong(buf, 0);
					if (k == NONE) {
						break;
					}
					if (k == hk) {
						throw new UnsupportedOperationException("TODO get: key=" + key + ", hk=" + hk);
					}
					o = next(o);
				}
			}
		} catch (IOException ioe) {
			throw new LargeRuntimeException(ioe);
		}
		throw new UnsupportedOperationException("TODO get: key=" + key);
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		long hk = hash(key);
		int off = offset(hk);
		// An empty map has no entries to match, so the scan is skipped.
		if (size > 0L) {
			try {
				for (HashBlock b = firstHashBlock; b != null; b = b.next) {
					int o = off;
					while (true) {
						b.block.read(o, buf, 0, LONG_SIZE);
						long k = Data.getLong(buf, 0);
						if (k == NONE) {
							break;
						}
						if (k == hk) {
							throw new UnsupportedOperationException("TODO update: key=" + key + ", value=" + value);
						}
						o = next(o);
					}
				}
			} catch (IOException ioe) {
				throw new LargeRuntimeException(ioe);
			}
		}
		HashBlock hashBlock;
		// Walks back from the last block and inserts into the first one found under the threshold;
		// otherwise a new block is appended.
		for (HashBlock b = lastHashBlock; b != null; b = b.prev) {
			if (b.size < hashBlockThreshold) {
				insert(hk, off, b, key, value);
				return null;
			}
		}
		hashBlock = createHashBlock();
		if (lastHashBlock == null) {
			firstHashBlock = hashBlock;
		} else {
			lastHashBlock.next = hashBlock;
			hashBlock.prev = lastHashBlock;
		}
		lastHashBlock = hashBlock;
		insert(hk, off, hashBlock, key, value);
		return null;
	}

	/**
	 * Probes from off, wrapping around the block, to the first empty slot, writes the slot's hash
	 * and data offset in one 16-byte write, then counts the entry in both the block and the map.
	 */
	protected synchronized void insert(long hk, int off, HashBlock hashBlock, Object key, Object value) {
		try {
			while (true) {
				hashBlock.block.read(off, buf, 0, LONG_SIZE);
				long k = Data.getLong(buf, 0);
				if (k == NONE) {
					writeKey(key);
					writeValue(value);
					long dataOffset = -1L;
					Data.setLong(buf, 0, hk);
					Data.setLong(buf, LONG_SIZE, dataOffset);
					hashBlock.block.write(off, buf, 0, HASH_ENTRY_SIZE);
					hashBlock.size++;
					size++;
					return;
				}
				off = next(off);
			}
		} catch (IOException ioe) {
			throw new LargeRuntimeException(ioe);
		}
	}

	@Override
	public synchronized Object remove(Object key) {
		long hk = hash(key);
		offset(hk);
		throw new UnsupportedOperationException("TODO remove: key=" + key);
	}

	@Override
	public synchronized void clear() {
		if (size < 1L) {
			return;
		}
		throw new UnsupportedOperationException("TODO clear: " + this);
	}

	protected long hash(Object key) {
		if (key == null) {
			return NULL_HASH;
		}
		// Shifting left by one makes the result even, and a zero result becomes NULL_HASH, so no
		// hash is NONE; for example hashCode 5 gives 10, and hashCode 0 gives -1.
		int x = key.hashCode() << 1;
		return x == 0 ? NULL_HASH : x;
	}

	protected int offset(long val) {
		// Home slot as a byte offset: with capacity 8, hash 10 gives slot 10 % 8 = 2 and offset
		// 32, and NULL_HASH gives slot 1 and offset 16.
		long x = Math.abs(val) % hashBlockCapacity;
		return HASH_ENTRY_SIZE * (int) x;
	}

	protected int next(int val) {
		// Steps to the following slot, wrapping to 0 at the block's end: with capacity 8 the block
		// has 128 bytes, so offset 112 steps to 0.
		int i = val + HASH_ENTRY_SIZE;
		return i % hashBlockBytes;
	}

	protected HashBlock createHashBlock() {
		try {
			// Each hash block is hashBlockBytes long, room for hashBlockCapacity slots.
			return new HashBlock(hashHeap.allocate(hashBlockBytes));
		} catch (IOException ioe) {
			throw new LargeRuntimeException(ioe);
		}
	}

	protected DataBlock createDataBlock() {
		try {
			return new DataBlock(dataHeap.allocate(dataBlockBytes));
		} catch (IOException ioe) {
			throw new LargeRuntimeException(ioe);
		}
	}

	/**
	 * One hash block in the list, with its count of filled slots.
	 */
	protected class HashBlock {
		protected HashBlock prev;
		protected HashBlock next;
		protected Block block;
		protected int size;

		public HashBlock(Block block) {
			this.block = block;
		}

		@Override
		public String toString() {
			return super.toString() + "[size=" + size + "]";
		}
	}

	protected class DataBlock {
		protected DataBlock prev;
		protected DataBlock next;
		protected Block block;

		public DataBlock(Block block) {
			this.block = block;
		}
	}

	protected class EntrySet extends AbstractSet implements LargeSet {
		@Override
		public boolean isEmpty() {
			return size < 1L;
		}

		@Override
		public int size() {
			return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)size;
		}

		@Override
		public int intSize() {
			return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)size;
		}

		@Override
		public int exactIntSize() {
			return size > Integer.MAX_VALUE ? -1 : (int)size;
		}

		@Override
		public long longSize() {
			return size;
		}

		@Override
		public long exactLongSize() {
			return size;
		}

		@Override
		public BigInteger bigSize() {
			return BigInteger.valueOf(size);
		}

		@Override
		public BigInteger exactBigSize() {
			return BigInteger.valueOf(size);
		}

		@Override
		public Iterator iterator() {
			return new EntryIter();
		}
	}

	protected class EntryIter implements Iterator {
		public EntryIter() {
		}

		@Override
		public boolean hasNext() {
			throw new UnsupportedOperationException("TODO");
		}

		@Override
		public Object next() {
			throw new UnsupportedOperationException("TODO");
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("TODO");
		}
	}
}
