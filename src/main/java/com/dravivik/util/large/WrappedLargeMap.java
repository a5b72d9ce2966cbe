/*
 * Adapts an ordinary Map to the LargeMap type by forwarding each call to the wrapped map. The
 * long, BigInteger and exact size queries go through LargeUtil helpers, and the rest go to the
 * map's own methods. Nothing is copied, so the view and the map share every change, and keySet,
 * values and entrySet return whatever the map returns, not large wrappers.
 */
package com.dravivik.util.large;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Large view of a plain map: delegates to the wrapped map.
 */
public class WrappedLargeMap implements LargeMap {
    /**
     * Held by reference; all the state the view exposes lives in this map.
     */
    protected final Map map;

    public WrappedLargeMap(Map map) {
        this.map = map;
    }

    public int intSize() {
        return map.size();
    }

    public long longSize() {
        return LargeUtil.getLongSize(map);
    }

    public BigInteger bigSize() {
        return LargeUtil.getBigSize(map);
    }

    public int exactIntSize() {
        return LargeUtil.getExactIntSize(map);
    }

    public long exactLongSize() {
        return LargeUtil.getExactLongSize(map);
    }

    public BigInteger exactBigSize() {
        return LargeUtil.getExactBigSize(map);
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public void putAll(Map other) {
        map.putAll(other);
    }

    public void clear() {
        map.clear();
    }

    public Set keySet() {
        return map.keySet();
    }

    public Collection values() {
        return map.values();
    }

    public Set entrySet() {
        return map.entrySet();
    }

    /**
     * A wrapper equals itself or anything the wrapped map equals, and hashCode is the map's,
     * keeping equals and hashCode consistent.
     */
    public boolean equals(Object o) {
        return o == this || map.equals(o);
    }

    public int hashCode() {
        return map.hashCode();
    }
}
