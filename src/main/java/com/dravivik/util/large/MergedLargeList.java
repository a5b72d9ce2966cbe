/*
 * Pairs the AbstractList skeleton with the LargeList size, index and lookup methods, which take
 * int, long or BigInteger positions. In the code shown, each of these methods, including get(int)
 * and size(), throws UnsupportedOperationException.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.AbstractList;
import java.util.Collection;

/**
 * Merges any number of other lists.
 */
public class MergedLargeList extends AbstractList implements LargeList {
    private Collection c;

    public int intSize() {
        throw new UnsupportedOperationException("TODO");
    }

    public long longSize() {
        throw new UnsupportedOperationException("TODO");
    }

    public BigInteger bigSize() {
        throw new UnsupportedOperationException("TODO");
    }

    public int exactIntSize() {
        throw new UnsupportedOperationException("TODO");
    }

    public long exactLongSize() {
        throw new UnsupportedOperationException("TODO");
    }

    public BigInteger exactBigSize() {
        throw new UnsupportedOperationException("TODO");
    }

    public Object get(long index) {
        throw new UnsupportedOperationException("TODO");
    }

    public long longIndexOf(Object o) {
        throw new UnsupportedOperationException("TODO");
    }

    public Object get(BigInteger index) {
        throw new UnsupportedOperationException("TODO");
    }

    public BigInteger bigIndexOf(Object o) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * AbstractList builds indexOf, contains and its iterators on get(int) and size(), so those
     * inherited calls throw as well.
     */
    public Object get(int index) {
        throw new UnsupportedOperationException("TODO");
    }

    public int size() {
        throw new UnsupportedOperationException("TODO");
    }
}
