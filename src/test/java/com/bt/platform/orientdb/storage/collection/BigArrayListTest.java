/*
 * Checks that BigArrayList, stored in a TreeMap keyed by Long index, shifts the later elements
 * when an element is inserted or removed in the middle. IndexMap takes count from size and closes
 * nothing.
 */
package com.bt.platform.orientdb.storage.collection;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

/**
 * BigArrayList over an in-memory map keyed by index.
 */
public class BigArrayListTest {

	static final class IndexMap extends TreeMap<Long, String> implements BigNavigableMap<Long, String> {
		public long count() {
			return size();
		}

		public void close() {
		}
	}

	@Test
	public void addAndRemoveAtAnIndexShiftTheLaterElements() {
		BigArrayList<String> list = new BigArrayList<>(new IndexMap());
		list.addAll(Arrays.asList("a", "c", "d"));
		// Inserting at index 1 moves c and d from indexes 1 and 2 up to 2 and 3.
		list.add(1, "b");
		assertEquals(Arrays.asList("a", "b", "c", "d"), list);
		assertEquals("a", list.remove(0));
		assertEquals(Arrays.asList("b", "c", "d"), list);
		assertEquals("c", list.remove(1));
		assertEquals(Arrays.asList("b", "d"), list);
	}
}
