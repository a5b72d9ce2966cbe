/*
 * Extends the collection wrapper with list access: int-indexed, search and iterator calls go
 * straight to the wrapped list, while long and BigInteger index lookups go through LargeUtil. The
 * list is passed to the superclass and also kept here as a List, so both fields refer to the same
 * object.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * Large view of a plain list: delegates to the wrapped list.
 */
public class WrappedLargeList extends WrappedLargeCollection implements LargeList {
    /**
     * Same object as the inherited field c, typed as List so the index methods can reach it.
     */
    protected final List list;

    public WrappedLargeList(List list) {
        super(list);
        this.list = list;
    }

    /**
     * Long and BigInteger positions are resolved by LargeUtil rather than by the list's int get.
     */
    public Object get(long index) {
        return LargeUtil.getLongEntry(list, index);
    }

    public long longIndexOf(Object element) {
        return LargeUtil.getLongIndex(list, element);
    }

    public Object get(BigInteger index) {
        return LargeUtil.getBigEntry(list, index);
    }

    public BigInteger bigIndexOf(Object element) {
        return LargeUtil.getBigIndex(list, element);
    }

    public Object get(int index) {
        return list.get(index);
    }

    public Object set(int index, Object element) {
        return list.set(index, element);
    }

    public void add(int index, Object element) {
        list.add(index, element);
    }

    public Object remove(int index) {
        return list.remove(index);
    }

    public boolean addAll(int index, Collection other) {
        return list.addAll(index, other);
    }

    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    public ListIterator listIterator() {
        return list.listIterator();
    }

    public ListIterator listIterator(int index) {
        return list.listIterator(index);
    }

    /**
     * Returns the wrapped list's own sub-list, not a large view.
     */
    public List subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }
}
