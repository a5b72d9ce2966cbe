/*
 * A Map that also reports its size in the three number types of LargeSize.
 */
package com.dravivik.util.large;

import java.util.Map;

public interface LargeMap
extends Map, LargeSize {
}
