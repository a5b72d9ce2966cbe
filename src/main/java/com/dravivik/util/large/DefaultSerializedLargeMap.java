/*
 * Keeps a map whose keys and values exist only as byte arrays, written and read through the
 * inherited writeKey, writeValue, readKey and readValue. An inner HashMap sends a Long built from
 * the key's hash code to a singly linked chain, where a MultiEntry links to a successor and a
 * plain DefaultEntry ends the chain. get, put and remove walk the chain of the key's bucket,
 * deserializing stored keys to compare them by equals. The count field is kept in step by put,
 * remove, clear and the entry iterator, and backs the size methods of both the map and its entry
 * set.
 */
package com.dravivik.util.large;

import com.dravivik.util.Data;
import com.dravivik.util.serializer.Serializer;

import java.math.BigInteger;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class DefaultSerializedLargeMap extends SerializedLargeMap {
	private static final Long NULL_HASH = Data.toLong(0L);

	/**
	 * Maps a Long bucket key to the head of that bucket's chain; remove drops a bucket once its
	 * chain is empty.
	 */
	protected Map map;
	protected int count;
	protected transient EntrySet entrySet;

	public DefaultSerializedLargeMap(Serializer keySerializer, Serializer valueSerializer) {
		super(keySerializer, valueSerializer);
		map = new HashMap();
	}

	@Override
	public Set entrySet() {
		EntrySet s;
		return (s = entrySet) == null ? (entrySet = new EntrySet()) : s;
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public int intSize() {
		return count;
	}

	@Override
	public long longSize() {
		return count;
	}

	@Override
	public BigInteger bigSize() {
		return BigInteger.valueOf(count);
	}

	@Override
	public int exactIntSize() {
		int x = count;
		// A count equal to Integer.MAX_VALUE is reported as -1, meaning not exact.
		return x == Integer.MAX_VALUE ? -1 : x;
	}

	@Override
	public long exactLongSize() {
		int x = count;
		return x == Integer.MAX_VALUE ? -1L : x;
	}

	@Override
	public BigInteger exactBigSize() {
		int x = count;
		return x == Integer.MAX_VALUE ? null : BigInteger.valueOf(x);
	}

	@Override
	public Object get(Object key) {
		// Entries sharing a bucket are told apart by deserializing each stored non-null key and
		// calling equals; the null key matches only an entry whose key bytes are null.
		Long hk = hash(key);
		DefaultEntry e = (DefaultEntry) map.get(hk);
		if (key == null) {
			while (e != null) {
				if (e.key == null) {
					return e.val == null ? null : readValue(e.val, 0, e.val.length);
				}
				e = e.next();
			}
		} else {
			while (e != null) {
				if (e.key != null && key.equals(readKey(e.key, 0, e.key.length))) {
					return e.val == null ? null : readValue(e.val, 0, e.val.length);
				}
				e = e.next();
			}
		}
		return null;
	}

	@Override
	public Object put(Object key, Object val) {
		Long hk = hash(key);
		DefaultEntry f = (DefaultEntry) map.get(hk);
		DefaultEntry e = f;
		if (key == null) {
			while (e != null) {
				if (e.key == null) {
					byte[] v = e.val;
					// A found key keeps its entry; only the value bytes change, count stays the
					// same, and the old value comes back deserialized.
					e.val = writeValue(val);
					return v == null ? null : readValue(v, 0, v.length);
				}
				e = e.next();
			}
		} else {
			while (e != null) {
				if (e.key != null && key.equals(readKey(e.key, 0, e.key.length))) {
					byte[] v = e.val;
					e.val = writeValue(val);
					return v == null ? null : readValue(v, 0, v.length);
				}
				e = e.next();
			}
		}
		byte[] k = key == null ? null : writeKey(key);
		if (f == null) {
			map.put(hk, new DefaultEntry(k, writeValue(val)));
		} else {
			// New entries are prepended: a bucket holding A becomes MultiEntry(B) -> A after
			// putting B.
			map.put(hk, new MultiEntry(k, writeValue(val), f));
		}
		count++;
		return null;
	}

	@Override
	public Object remove(Object key) {
		Long hk = hash(key);
		MultiEntry p = null;
		DefaultEntry e = (DefaultEntry) map.get(hk);
		if (key == null) {
			while (e != null) {
				if (e.key == null) {
					byte[] v = e.val;
					// A match at the bucket head has no predecessor, so the bucket is re-pointed
					// to the successor, or removed if none is left.
					if (p == null) {
						e = e.next();
						if (e == null) {
							map.remove(hk);
						} else {
							map.put(hk, e);
						}
					} else {
						// A later match is unlinked through its predecessor's link, leaving map
						// untouched.
						p.next = e.next();
					}
					count--;
					return v == null ? null : readValue(v, 0, v.length);
				}
				// the chain's last entry is a plain DefaultEntry with no successor
				p = e instanceof MultiEntry ? (MultiEntry)e : null;
				e = e.next();
			}
		} else {
			while (e != null) {
				if (e.key != null && key.equals(readKey(e.key, 0, e.key.length))) {
					byte[] v = e.val;
					if (p == null) {
						e = e.next();
						if (e == null) {
							map.remove(hk);
						} else {
							map.put(hk, e);
						}
					} else {
						p.next = e.next();
					}
					count--;
					return v == null ? null : readValue(v, 0, v.length);
				}
				p = e instanceof MultiEntry ? (MultiEntry)e : null;
				e = e.next();
			}
		}
		return null;
	}

	@Override
	public void clear() {
		map.clear();
		count = 0;
	}

	protected Long hash(Object key) {
		return key == null ? NULL_HASH : Data.toLong(key.hashCode());
	}

	/**
	 * Holds a chain entry's serialized bytes and is also the Map.Entry the iterator returns, so
	 * getKey and getValue deserialize on every call.
	 */
	protected class DefaultEntry implements Map.Entry {
		protected byte[] key;
		protected byte[] val;

		public DefaultEntry(byte[] key, byte[] val) {
			this.key = key;
			this.val = val;
		}

		@Override
		public Object getKey() {
			return key == null ? null : readKey(key, 0, key.length);
		}

		@Override
		public Object getValue() {
			return val == null ? null : readValue(val, 0, val.length);
		}

		@Override
		public Object setValue(Object v) {
			// Rewrites the stored bytes, so later gets on the map see the new value.
			Object t = val == null ? null : readValue(val, 0, val.length);
			val = writeValue(v);
			return t;
		}

		protected DefaultEntry next() {
			return null;
		}
	}

	protected class MultiEntry extends DefaultEntry {
		protected DefaultEntry next;

		public MultiEntry(byte[] key, byte[] value, DefaultEntry next) {
			super(key, value);
			this.next = next;
		}

		@Override
		protected DefaultEntry next() {
			return next;
		}
	}

	protected class EntrySet extends AbstractSet implements LargeSet {
		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}

		@Override
		public int size() {
			return count;
		}

		@Override
		public int intSize() {
			return count;
		}

		@Override
		public long longSize() {
			return count;
		}

		@Override
		public BigInteger bigSize() {
			return BigInteger.valueOf(count);
		}

		@Override
		public int exactIntSize() {
			int x = count;
			return x == Integer.MAX_VALUE ? -1 : x;
		}

		@Override
		public long exactLongSize() {
			int x = count;
			return x == Integer.MAX_VALUE ? -1L : x;
		}

		@Override
		public BigInteger exactBigSize() {
			int x = count;
			return x == Integer.MAX_VALUE ? null : BigInteger.valueOf(x);
		}

		@Override
		public Iterator iterator() {
			return new EntryIter();
		}
	}

	/**
	 * Walks buckets through the inner map's entry iterator and, inside each bucket, follows the
	 * chain from its head.
	 */
	protected class EntryIter implements Iterator {
		protected Iterator iter;
		protected Map.Entry bucket;
		protected DefaultEntry entry;
		/**
		 * Predecessor of entry in its chain, or null when entry is the bucket head.
		 */
		protected MultiEntry prevEntry;

		public EntryIter() {
			iter = map.entrySet().iterator();
			if (iter.hasNext()) {
				bucket = (Map.Entry) iter.next();
			}
		}

		@Override
		public boolean hasNext() {
			// entry is null until the first bucket's head has been returned
			return bucket != null && (entry == null || entry.next() != null || iter.hasNext());
		}

		@Override
		public Object next() {
			if (entry == null) {
				if (bucket == null) {
					throw new NoSuchElementException();
				} else {
					prevEntry = null;
					entry = (DefaultEntry) bucket.getValue();
				}
			} else {
				DefaultEntry next = entry.next();
				if (next == null) {
					prevEntry = null;
					// End of a chain: go to the next bucket's head, or fail when none is left.
					if (!iter.hasNext()) {
						entry = null;
						throw new NoSuchElementException();
					}
					bucket = (Map.Entry) iter.next();
					entry = (DefaultEntry) bucket.getValue();
				} else {
					prevEntry = (MultiEntry)entry;
					entry = next;
				}
			}
			return entry;
		}

		@Override
		public void remove() {
			if (entry == null) {
				throw new NoSuchElementException();
			}
			if (prevEntry == null) {
				DefaultEntry e = entry.next();
				if (e == null) {
					// Removing a lone head drops the bucket through the inner iterator; entry
					// still has no successor, so next() moves on to the following bucket.
					iter.remove();
				} else {
					// Re-pointing the bucket to the successor and clearing entry makes next()
					// restart at the bucket's new head.
					bucket.setValue(e);
					entry = null;
				}
			} else {
				prevEntry.next = entry.next();
				// Stepping back to the predecessor lets next() return the removed entry's
				// successor.
				entry = prevEntry;
			}
			count--;
		}
	}
}
