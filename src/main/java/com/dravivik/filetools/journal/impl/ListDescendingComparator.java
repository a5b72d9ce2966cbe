package com.dravivik.filetools.journal.impl;

import java.util.Comparator;

/**
 * Orders the listed paths in reverse order.
 */
public class ListDescendingComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		return ((Comparable) o2).compareTo(o1);
	}
}
