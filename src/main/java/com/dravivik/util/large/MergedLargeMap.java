/*
 * Pairs the AbstractMap skeleton with the LargeMap size methods. In the code shown, each of them
 * throws UnsupportedOperationException.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;

public class MergedLargeMap extends AbstractMap implements LargeMap {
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
     * AbstractMap answers get, containsKey and size through entrySet, so they throw too.
     */
    public Set entrySet() {
        throw new UnsupportedOperationException("TODO");
    }
}
