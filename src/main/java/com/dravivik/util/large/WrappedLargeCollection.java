/*
 * Adapts an ordinary Collection to the LargeCollection type by forwarding every call to the
 * wrapped collection. The long, BigInteger and exact size queries go through LargeUtil helpers,
 * and all other calls go straight to the collection's own methods. The view keeps no state of its
 * own, so changes made through it or through the original collection are seen by both.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;

/**
 * Large view of a plain collection: delegates to the wrapped collection.
 */
public class WrappedLargeCollection implements LargeCollection {
    /**
     * Held by reference, not copied; every method reads or changes this one object.
     */
    protected final Collection c;

    public WrappedLargeCollection(Collection c) {
        this.c = c;
    }

    /**
     * intSize and size both return the collection's own int count.
     */
    public int intSize() {
        return c.size();
    }

    public long longSize() {
        return LargeUtil.getLongSize(c);
    }

    public BigInteger bigSize() {
        return LargeUtil.getBigSize(c);
    }

    public int exactIntSize() {
        return LargeUtil.getExactIntSize(c);
    }

    public long exactLongSize() {
        return LargeUtil.getExactLongSize(c);
    }

    public BigInteger exactBigSize() {
        return LargeUtil.getExactBigSize(c);
    }

    public int size() {
        return c.size();
    }

    public boolean isEmpty() {
        return c.isEmpty();
    }

    public boolean contains(Object o) {
        return c.contains(o);
    }

    public Iterator iterator() {
        return c.iterator();
    }

    public Object[] toArray() {
        return c.toArray();
    }

    public Object[] toArray(Object[] a) {
        return c.toArray(a);
    }

    public boolean add(Object o) {
        return c.add(o);
    }

    public boolean remove(Object o) {
        return c.remove(o);
    }

    public boolean containsAll(Collection other) {
        return c.containsAll(other);
    }

    public boolean addAll(Collection other) {
        return c.addAll(other);
    }

    public boolean removeAll(Collection other) {
        return c.removeAll(other);
    }

    public boolean retainAll(Collection other) {
        return c.retainAll(other);
    }

    public void clear() {
        c.clear();
    }

    /**
     * A wrapper equals itself or anything the wrapped collection equals, and hashCode is the
     * wrapped collection's, so the two stay consistent with each other.
     */
    public boolean equals(Object o) {
        return o == this || c.equals(o);
    }

    public int hashCode() {
        return c.hashCode();
    }
}
