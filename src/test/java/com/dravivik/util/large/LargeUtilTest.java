/*
 * Tests check that LargeUtil wraps plain List, Map, Set and Collection objects as views whose long
 * and BigInteger index and size methods agree with the wrapped object and whose changes write
 * through to it.
 */
package com.dravivik.util.large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class LargeUtilTest {

	@Test
	public void viewsDelegateToPlainCollections() {
		List list = new ArrayList(Arrays.asList(new String[] { "a", "b", "c" }));
		LargeList large = LargeUtil.getLargeList(list);
		assertEquals("c", large.get(2L));
		assertEquals("b", large.get(BigInteger.ONE));
		assertEquals(1L, large.longIndexOf("b"));
		// A missing element gives -1 in BigInteger form as well.
		assertEquals(BigInteger.valueOf(-1), large.bigIndexOf("z"));
		large.add("d");
		assertEquals(4, list.size());
		assertEquals(4L, large.longSize());
		assertEquals(BigInteger.valueOf(4), large.exactBigSize());
		// The view compares equal to the plain list it wraps.
		assertEquals(list, large);
		// Wrapping a view again returns that same view, not a new wrapper.
		assertSame(large, LargeUtil.getLargeList(large));

		Map map = new HashMap();
		LargeMap largeMap = LargeUtil.getLargeMap(map);
		largeMap.put("k", "v");
		assertEquals("v", map.get("k"));
		assertEquals(1L, largeMap.exactLongSize());
		assertEquals(BigInteger.ONE, largeMap.bigSize());

		Set set = new HashSet(list);
		LargeSet largeSet = LargeUtil.getLargeSet(set);
		largeSet.remove("a");
		// The set was built from a, b, c, d, so removal through the view leaves three.
		assertEquals(3, set.size());
		assertEquals(set, largeSet);
		assertTrue(largeSet.contains("d"));

		LargeCollection coll = LargeUtil.getLargeCollection(list);
		assertEquals(4L, coll.exactLongSize());
		assertSame(largeSet, LargeUtil.getLargeCollection(largeSet));
		// A null collection gives a null view.
		assertNull(LargeUtil.getLargeCollection(null));
	}
}
