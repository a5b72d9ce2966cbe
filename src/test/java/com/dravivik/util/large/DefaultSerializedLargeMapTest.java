/*
 * Runs one scenario against DefaultSerializedLargeMap with SerializerV1 and then SerializerV2 for
 * keys and values. It covers colliding hash codes, null keys and values, replacement, removal
 * through the map and through the entry-set iterator, clear, and a value that refers to one object
 * twice.
 */
package com.dravivik.util.large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravivik.util.serializer.Serializer;
import com.dravivik.util.serializer.SerializerV1;
import com.dravivik.util.serializer.SerializerV2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DefaultSerializedLargeMapTest {

	private void check(Serializer keys, Serializer values) {
		DefaultSerializedLargeMap map = new DefaultSerializedLargeMap(keys, values);
		// "Aa" and "BB" have the same hash code
		assertNull(map.put("Aa", Integer.valueOf(1)));
		assertNull(map.put("BB", Integer.valueOf(2)));
		assertNull(map.put(null, "n"));
		// C mapped to null counts toward the size, unlike the absent key D, although get returns
		// null for both.
		assertNull(map.put("C", null));
		assertEquals(Integer.valueOf(1), map.get("Aa"));
		assertEquals(Integer.valueOf(2), map.get("BB"));
		assertEquals("n", map.get(null));
		assertNull(map.get("C"));
		assertNull(map.get("D"));
		assertEquals(4, map.size());
		assertEquals(4L, map.longSize());
		assertEquals(4, map.entrySet().size());

		// Replacing a value returns the old one and leaves the size at four.
		assertEquals(Integer.valueOf(1), map.put("Aa", Integer.valueOf(3)));
		assertEquals(4, map.size());
		Map copy = new HashMap();
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			copy.put(e.getKey(), e.getValue());
		}
		Map expected = new HashMap();
		expected.put("Aa", Integer.valueOf(3));
		expected.put("BB", Integer.valueOf(2));
		expected.put(null, "n");
		expected.put("C", null);
		assertEquals(expected, copy);

		// Removing one of the two colliding keys leaves the other reachable.
		assertEquals(Integer.valueOf(2), map.remove("BB"));
		assertNull(map.remove("BB"));
		assertEquals("n", map.remove(null));
		assertEquals(2, map.size());
		assertEquals(Integer.valueOf(3), map.get("Aa"));

		map.put("BB", Integer.valueOf(4));
		// Removing through the iterator empties the map, including the entry C whose value is
		// null.
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			i.next();
			i.remove();
		}
		assertEquals(0, map.size());
		assertTrue(map.isEmpty());
		assertNull(map.get("Aa"));

		map.put("Aa", Integer.valueOf(5));
		// clear must also reset the size after a new put.
		map.clear();
		assertEquals(0, map.size());

		// a value that refers to one object twice, read after other values
		List twice = Arrays.asList(new Object[] { "x", "x" });
		map.put("L", twice);
		assertEquals(twice, map.get("L"));
	}

	@Test
	public void mapWithSerializerV1() throws Exception {
		check(new SerializerV1(), new SerializerV1());
	}

	@Test
	public void mapWithSerializerV2() throws Exception {
		check(new SerializerV2(), new SerializerV2());
	}
}
