/*
 * A Set that is also a LargeCollection, declaring nothing further.
 */
package com.dravivik.util.large;

import java.util.Set;

public interface LargeSet
extends Set, LargeCollection {
}
