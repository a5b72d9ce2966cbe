/*
 * Extends List with lookups and index searches that take or return long and BigInteger positions.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.List;

public interface LargeList
extends List, LargeCollection {

    public Object get(long index);

    public long longIndexOf(Object element);

    public Object get(BigInteger index);

    public BigInteger bigIndexOf(Object element);

}
