/*
 * Adapts a KeyValueStore to AbstractNavigableMap: lookups, writes and neighbour searches delegate
 * to the store, and ranged iteration runs through SubMapCursorImpl over a store cursor. Ordering
 * comes from the config's key comparator, and stores that allow duplicate keys expose each key's
 * values through getValues. A store must be supplied by the constructor or setStore before any
 * other call.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;

public class KeyValueStoreMap<K,V> extends AbstractNavigableMap<K,V>
{
	protected KeyValueStore<K, V> store;
	
	public KeyValueStoreMap(KeyValueStore<K, V> store){
		this.store = store;
	}
	
	public KeyValueStoreMap(){
	}
	
	public KeyValueStore<K, V> getStore()
	{
		return this.store;
	}
	
	public void setStore(KeyValueStore<K, V> store) {
		this.store = store;
	}
	
	/**
	 * This is the same KeyComparator that validate requires, so the fence checks in the submap
	 * cursor agree with the store's own order.
	 */
	@Override
	public Comparator<? super K> comparator()
	{
		return store.getConfig().getKeyComparator();
	}

	@Override
	public Map.Entry<K, V> getEntry(Object key)
	{
		return store.getEntry((K)key);
	}

	@Override
	public V put(K key, V value)
	{
		store.put(key, value);
		return value;
	}
	
	@Override
	public V putIfAbsent(K key, V value)
	{
		// Reads first and returns what it read; only when that is null does the store's
		// putIfAbsent run, and null comes back.
		V old = store.get(key);
		if (old == null)
			store.putIfAbsent(key,value);
		return old;
	}
	
	@Override
	public void append(K key, V value)
	{
		store.append(key, value);
	}

	@Override
	public V remove(Object key)
	{
		store.remove((K)key);
		return null;
	}
	
	@Override
	public void clear()
	{
		store.clear();
	}
	
	@Override
	public <Vk,Vv> AbstractNavigableMap<Vk,Vv> getValues(Object key){
		return (AbstractNavigableMap<Vk,Vv>)store.valueMap((K)key);
	}
	
	@Override
	public boolean isMultiValue(){
		return store.getConfig().isAllowDuplicates();
	}
	
	@Override
    public Map.Entry<K, V> lowerEntry(K key)
    {
		return store.lower(key);
    }

	@Override
    public Map.Entry<K, V> floorEntry(K key)
    {
	    return store.floor(key);
    }

	@Override
    public Map.Entry<K, V> ceilingEntry(K key)
    {
	    return store.ceiling(key);
    }

	@Override
    public Map.Entry<K, V> higherEntry(K key)
    {
	    return store.higher(key);
    }

	@Override
	public Map.Entry<K, V> firstEntry() {
		return store.first();
	}
	
	@Override
	public Map.Entry<K, V> lastEntry() {
		return store.last();
	}
	
	@Override
	public AbstractNavigableMap.SubMapCursor<K, V> subMapCursor(final K first, final boolean fromInclusive, final K fence, boolean toInclusive)
	{
		// Each call opens a new store cursor, which the returned submap cursor then owns.
		return new SubMapCursorImpl(first, fromInclusive, fence, toInclusive, store.cursor());
	}
	
	final class SubMapCursorImpl extends AbstractNavigableMap.SubMapCursor<K, V>
	{
		private KeyValueCursor<K, V> cursor;
	
		public SubMapCursorImpl(K first, boolean fromInclusive, K fence, boolean toInclusive, KeyValueCursor<K, V> cursor)
		{
			super(first, fromInclusive, fence, toInclusive);
			this.cursor = cursor;
		}
	
		@Override
		public Map.Entry<K, V> firstEntry(boolean isAsc)
		{
			Map.Entry<K,V> firstEntry = null;
			// With no start key the cursor jumps to the first or last entry; otherwise descending
			// order swaps ceiling or higher for floor or lower. For example, with keys 10, 20 and
			// 30 and an exclusive start at 20, ascending lands on 30 and descending lands on 10.
			if (first != null) {
				boolean hasNext;
				if (fromInclusive) {
					hasNext = isAsc ? cursor.ceiling(first) : cursor.floor(first);
				} else {
					hasNext = isAsc ? cursor.higher(first) : cursor.lower(first);
				}
				firstEntry = hasNext ? cursor.entry() : null;
			} else {
				firstEntry = (isAsc ? cursor.first() : cursor.last()) ? cursor.entry() : null;
			}
			return exportEntry(firstEntry);
		}
	
		@Override
		public Map.Entry<K, V> nextEntry()
		{
			Map.Entry<K,V> next = (cursor.next() ? cursor.entry() : null);
			// Stepping forward, the fence is the upper bound: with an exclusive fence of 30,
			// reaching 30 compares as 0 and ends the iteration.
			if (fenceKey != null && next != null) {
				int val = comparator().compare(next.getKey(), fenceKey);
				if (val > 0 || (!toInclusive && val == 0)) {
					next = null;
				}
			}
			return exportEntry(next);
		}
	
		@Override
		public Map.Entry<K, V> prevEntry()
		{
			Map.Entry<K,V> prev = (cursor.prev() ? cursor.entry() : null);
			// Stepping backward, the fence acts as the lower bound, so a key below it, or equal to
			// it when exclusive, ends the iteration.
			if (fenceKey != null && prev != null) {
				int val = comparator().compare(prev.getKey(), fenceKey);
				if (val < 0 || (!toInclusive && val == 0)) {
					prev = null;
				}
			}
			return exportEntry(prev);
		}
	}
	
	@Override
	public long count() {
		return store.count();
	}
	
	public long count(K key) {
		return store.count(key);
	}
	
	@Override
	public void close() throws IOException {
		store.close();
	}
}
