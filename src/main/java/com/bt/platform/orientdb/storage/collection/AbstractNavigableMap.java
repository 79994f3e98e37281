/*
 * Builds a NavigableMap over a store from a few primitives: getEntry, a SubMapCursor over a key
 * range, count and the comparator, with firstEntry and the other entry lookups left to subclasses.
 * Range and descending views are View objects over the same store; they answer every lookup by
 * walking their range with an EntryIterator. That iterator copies each entry out of the cursor and
 * ends at the first key outside the bounds. Views forward cursor creation, append, getValues and
 * the multi-value flag to the map that created them.
 */
package com.bt.platform.orientdb.storage.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/**
 * Navigable map over a store. Subclasses give the lookups and a cursor over a key range;
 * the rest of the NavigableMap, incl. the sub-map and descending views, is derived from them.
 * A null bound of a range means unbounded.
 * @param <K> the key type
 * @param <V> the value type
 */
public abstract class AbstractNavigableMap<K, V> extends AbstractMap<K, V> implements BigNavigableMap<K, V> {

	/**
	 * Cursor over a key range, from first towards the fence key.
	 */
	public static abstract class SubMapCursor<K, V> {
		/**
		 * Start key of the walk and the key it must not pass; a null key leaves that end open.
		 */
		protected K first;
		protected boolean fromInclusive;
		protected K fenceKey;
		protected boolean toInclusive;

		public SubMapCursor(K first, boolean fromInclusive, K fence, boolean toInclusive) {
			this.first = first;
			this.fromInclusive = fromInclusive;
			this.fenceKey = fence;
			this.toInclusive = toInclusive;
		}

		public abstract Map.Entry<K, V> firstEntry(boolean isAsc);

		public abstract Map.Entry<K, V> nextEntry();

		public abstract Map.Entry<K, V> prevEntry();

		/**
		 * Copies an entry out of the cursor, whose entries change as it moves.
		 */
		protected Map.Entry<K, V> exportEntry(Map.Entry<K, V> entry) {
			return entry != null ? new KeyValueEntry<>(entry.getKey(), entry.getValue()) : null;
		}
	}

	public abstract Map.Entry<K, V> getEntry(Object key);

	public abstract SubMapCursor<K, V> subMapCursor(K first, boolean fromInclusive, K fence, boolean toInclusive);

	public abstract void append(K key, V value);

	public abstract <Vk, Vv> AbstractNavigableMap<Vk, Vv> getValues(Object key);

	public boolean isMultiValue() {
		return false;
	}

	@Override
	public V get(Object key) {
		Map.Entry<K, V> entry = getEntry(key);
		return entry != null ? entry.getValue() : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return getEntry(key) != null;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is decided by firstEntry, not by count, so no full walk is needed.
		return firstEntry() == null;
	}

	@Override
	public int size() {
		// The long count is narrowed to int, so beyond Integer.MAX_VALUE entries the value wraps.
		return (int) count();
	}

	@Override
	public K firstKey() {
		// Through key(), these key methods return null when no such entry exists, e.g. firstKey on
		// an empty map.
		return key(firstEntry());
	}

	@Override
	public K lastKey() {
		return key(lastEntry());
	}

	@Override
	public K lowerKey(K key) {
		return key(lowerEntry(key));
	}

	@Override
	public K floorKey(K key) {
		return key(floorEntry(key));
	}

	@Override
	public K ceilingKey(K key) {
		return key(ceilingEntry(key));
	}

	@Override
	public K higherKey(K key) {
		return key(higherEntry(key));
	}

	@Override
	public Map.Entry<K, V> pollFirstEntry() {
		// poll copies the entry before removing its key, so the result stays valid after the
		// removal.
		return poll(firstEntry());
	}

	@Override
	public Map.Entry<K, V> pollLastEntry() {
		return poll(lastEntry());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// The entry set is a live view: its iterator walks the whole map, and size calls count on
		// each call.
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return entryIterator();
			}

			@Override
			public int size() {
				return AbstractNavigableMap.this.size();
			}
		};
	}

	@Override
	public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
		// A view is an inner object of this map, so all its reads go to the same store.
		return new View(fromKey, fromInclusive, toKey, toInclusive, false);
	}

	@Override
	public NavigableMap<K, V> headMap(K toKey, boolean inclusive) {
		// A null bound means no bound, so a null key cannot serve as a real bound here.
		return subMap(null, false, toKey, inclusive);
	}

	@Override
	public NavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
		return subMap(fromKey, inclusive, null, false);
	}

	@Override
	public SortedMap<K, V> subMap(K fromKey, K toKey) {
		// SortedMap defaults: subMap and headMap exclude the upper key and tailMap includes the
		// lower key, e.g. subMap(2, 5) covers 2, 3 and 4.
		return subMap(fromKey, true, toKey, false);
	}

	@Override
	public SortedMap<K, V> headMap(K toKey) {
		return headMap(toKey, false);
	}

	@Override
	public SortedMap<K, V> tailMap(K fromKey) {
		return tailMap(fromKey, true);
	}

	@Override
	public NavigableMap<K, V> descendingMap() {
		// The whole map reversed: there are no bounds, only the direction changes.
		return new View(null, false, null, false, true);
	}

	@Override
	public NavigableSet<K> navigableKeySet() {
		throw new UnsupportedOperationException("navigableKeySet");
	}

	@Override
	public NavigableSet<K> descendingKeySet() {
		throw new UnsupportedOperationException("descendingKeySet");
	}

	Iterator<Map.Entry<K, V>> entryIterator() {
		// The plain map walks every entry in ascending order.
		return new EntryIterator(null, false, null, false, false);
	}

	private static <K> K key(Map.Entry<K, ?> entry) {
		return entry != null ? entry.getKey() : null;
	}

	private Map.Entry<K, V> poll(Map.Entry<K, V> entry) {
		if (entry != null) {
			entry = new KeyValueEntry<>(entry.getKey(), entry.getValue());
			remove(entry.getKey());
		}
		return entry;
	}

	/**
	 * Walks a range with a sub map cursor (a descending walk starts from the upper bound), checks
	 * each entry against the range and copies it out. The cursor moves on only when the next entry
	 * is asked for, so that a caller may read the current key (e.g. its values) with the store's cursor.
	 */
	final class EntryIterator implements Iterator<Map.Entry<K, V>> {
		private final K lo, hi;
		private final boolean loInclusive, hiInclusive, descending;
		private final SubMapCursor<K, V> cursor;
		private Map.Entry<K, V> next, last;
		/**
		 * True while next holds the entry to hand out; next() clears it, so the cursor moves only
		 * at the following hasNext.
		 */
		private boolean fetched = true;

		EntryIterator(K lo, boolean loInclusive, K hi, boolean hiInclusive, boolean descending) {
			this.lo = lo;
			this.loInclusive = loInclusive;
			this.hi = hi;
			this.hiInclusive = hiInclusive;
			this.descending = descending;
			// A descending walk starts the cursor at hi and fences it at lo, with each bound
			// keeping its own inclusive flag.
			this.cursor = descending ? subMapCursor(hi, hiInclusive, lo, loInclusive) : subMapCursor(lo, loInclusive, hi, hiInclusive);
			// The first entry is read at construction; firstEntry receives the direction as isAsc.
			this.next = check(cursor.firstEntry(!descending));
		}

		@Override
		public boolean hasNext() {
			if (!fetched) {
				next = check(descending ? cursor.prevEntry() : cursor.nextEntry());
				fetched = true;
			}
			// After a missing or out-of-range entry, next stays null, and further calls return
			// false without moving the cursor.
			return next != null;
		}

		@Override
		public Map.Entry<K, V> next() {
			if (!hasNext())
				throw new NoSuchElementException();
			fetched = false;
			return last = next;
		}

		/** Removes the last entry from the map (so the key set's remove works, e.g. for a value of a not-unique index). */
		@Override
		public void remove() {
			// Only one removal is allowed per next call, because last is cleared after it.
			if (last == null)
				throw new IllegalStateException();
			AbstractNavigableMap.this.remove(last.getKey());
			last = null;
		}

		private Map.Entry<K, V> check(Map.Entry<K, V> entry) {
			if (entry == null)
				return null;
			K key = entry.getKey();
			// comparator() is this outer map's ascending order, also for iterators that a View
			// creates, so lo lies below hi in both directions.
			Comparator<? super K> cmp = comparator();
			if (lo != null) {
				int c = cmp.compare(key, lo);
				// An out-of-range key ends the walk, because the cursor yields keys in order; e.g.
				// lo=3 exclusive rejects key 3.
				if (c < 0 || (c == 0 && !loInclusive))
					return null;
			}
			if (hi != null) {
				int c = cmp.compare(key, hi);
				if (c > 0 || (c == 0 && !hiInclusive))
					return null;
			}
			return cursor.exportEntry(entry);
		}
	}

	/**
	 * Range and/or descending view of this map; lookups are derived from its range walk.
	 */
	final class View extends AbstractNavigableMap<K, V> {
		private final K lo, hi;
		private final boolean loInclusive, hiInclusive, descending;

		View(K lo, boolean loInclusive, K hi, boolean hiInclusive, boolean descending) {
			this.lo = lo;
			this.loInclusive = loInclusive;
			this.hi = hi;
			this.hiInclusive = hiInclusive;
			this.descending = descending;
		}

		@Override
		public Comparator<? super K> comparator() {
			Comparator<? super K> cmp = AbstractNavigableMap.this.comparator();
			// Only the comparator is reversed; lo and hi stay in ascending terms.
			return descending ? Collections.reverseOrder(cmp) : cmp;
		}

		@Override
		Iterator<Map.Entry<K, V>> entryIterator() {
			// The iterator is created on the parent, so it checks the bounds with the parent's
			// ascending comparator.
			return AbstractNavigableMap.this.new EntryIterator(lo, loInclusive, hi, hiInclusive, descending);
		}

		@Override
		public Map.Entry<K, V> firstEntry() {
			Iterator<Map.Entry<K, V>> it = entryIterator();
			return it.hasNext() ? it.next() : null;
		}

		@Override
		public Map.Entry<K, V> lastEntry() {
			// The last entry is the first entry of the reversed view over the same range.
			return descendingMap().firstEntry();
		}

		@Override
		public Map.Entry<K, V> lowerEntry(K key) {
			// Relative lookups narrow the range and take one end, e.g. in an ascending view
			// lowerEntry(5) is the last key below 5; subMap flips the bounds for a descending
			// view.
			return headMap(key, false).lastEntry();
		}

		@Override
		public Map.Entry<K, V> floorEntry(K key) {
			return headMap(key, true).lastEntry();
		}

		@Override
		public Map.Entry<K, V> ceilingEntry(K key) {
			return tailMap(key, true).firstEntry();
		}

		@Override
		public Map.Entry<K, V> higherEntry(K key) {
			return tailMap(key, false).firstEntry();
		}

		@Override
		public Map.Entry<K, V> getEntry(Object key) {
			// The ceiling entry counts as found only if its key compares equal under this view's
			// comparator.
			Map.Entry<K, V> entry = ceilingEntry((K) key);
			return entry != null && comparator().compare(entry.getKey(), (K) key) == 0 ? entry : null;
		}

		/**
		 * Bounds are given in the view's order; they narrow the view's own range.
		 */
		@Override
		public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
			// The from and to bounds arrive in view order; swapping them for a descending view
			// turns them into ascending lo and hi.
			K l = descending ? toKey : fromKey, h = descending ? fromKey : toKey;
			boolean lInc = descending ? toInclusive : fromInclusive, hInc = descending ? fromInclusive : toInclusive;
			Comparator<? super K> cmp = AbstractNavigableMap.this.comparator();
			if (lo != null) {
				// The tighter lower bound wins, e.g. view lo=3 with a requested 5 gives 5, and a
				// null request gives lo; on equal keys the bound stays inclusive only if both
				// bounds are.
				int c = l != null ? cmp.compare(lo, l) : 1;
				if (c > 0) {
					l = lo;
					lInc = loInclusive;
				} else if (c == 0)
					lInc &= loInclusive;
			}
			if (hi != null) {
				// The same rule holds for the upper bound: a null request takes hi, and a hi below
				// the request replaces it.
				int c = h != null ? cmp.compare(hi, h) : -1;
				if (c < 0) {
					h = hi;
					hInc = hiInclusive;
				} else if (c == 0)
					hInc &= hiInclusive;
			}
			return AbstractNavigableMap.this.new View(l, lInc, h, hInc, descending);
		}

		@Override
		public NavigableMap<K, V> descendingMap() {
			// Reversing keeps the range and flips only the direction, so reversing twice restores
			// the order.
			return AbstractNavigableMap.this.new View(lo, loInclusive, hi, hiInclusive, !descending);
		}

		@Override
		public SubMapCursor<K, V> subMapCursor(K first, boolean fromInclusive, K fence, boolean toInclusive) {
			return AbstractNavigableMap.this.subMapCursor(first, fromInclusive, fence, toInclusive);
		}

		@Override
		public long count() {
			// count walks the whole range on each call.
			long count = 0;
			for (Iterator<Map.Entry<K, V>> it = entryIterator(); it.hasNext(); it.next())
				count++;
			return count;
		}

		@Override
		public void append(K key, V value) {
			AbstractNavigableMap.this.append(key, value);
		}

		@Override
		public <Vk, Vv> AbstractNavigableMap<Vk, Vv> getValues(Object key) {
			return AbstractNavigableMap.this.getValues(key);
		}

		@Override
		public boolean isMultiValue() {
			return AbstractNavigableMap.this.isMultiValue();
		}

		@Override
		public void close() {
		}
	}
}
