package com.dravivik.util.large;

import java.util.Collection;

/** A collection interface for very large number of elements */
public interface LargeCollection extends Collection, LargeSize {
}
