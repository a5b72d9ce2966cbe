/*
 * Pairs the AbstractCollection skeleton with the LargeCollection size methods. In the code shown,
 * each size, exact-size and iterator method throws UnsupportedOperationException.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Merges any number of other collections.
 */
public class MergedLargeCollection extends AbstractCollection implements LargeCollection {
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

    /**
     * AbstractCollection routes contains, toArray and similar reads through this method, so they
     * throw as well.
     */
    public Iterator iterator() {
        throw new UnsupportedOperationException("TODO");
    }

    public int size() {
        throw new UnsupportedOperationException("TODO");
    }
}
