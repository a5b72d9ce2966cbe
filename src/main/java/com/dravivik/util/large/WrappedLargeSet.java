package com.dravivik.util.large;

import java.util.Set;

/**
 * Large view of a plain set: delegates to the wrapped set.
 */
public class WrappedLargeSet extends WrappedLargeCollection implements LargeSet {
    public WrappedLargeSet(Set set) {
        super(set);
    }
}
