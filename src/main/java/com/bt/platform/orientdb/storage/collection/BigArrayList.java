package com.bt.platform.orientdb.storage.collection;

import java.io.IOException;
import java.util.AbstractList;

/**
 * List backed by a map keyed by index.
 * @param <E> the element type
 */
public final class BigArrayList<E> extends AbstractList<E> implements BigCollection {

	/**
	 * Keys are the list positions 0..size()-1 as Long values.
	 */
	private BigNavigableMap<Long, E> map;

	/**
	 * Instantiates a new big array list.
	 * @param map the map
	 */
	public BigArrayList(BigNavigableMap<Long, E> map) {
		this.map = map;

	}

	/* (non-Javadoc)
	 * @see java.util.AbstractList#get(int)
	 */
	@Override
	public E get(int index) {

		// Widened to long so the lookup key is a Long; a boxed Integer would never equal a Long
		// key.
		return map.get((long)index);
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#size()
	 */
	@Override
	public int size() {
		return map.size();
	}

	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		map.close();

	}

	/* (non-Javadoc)
	 * @see com.bt.platform.orientdb.storage.collection.BigCollection#count()
	 */
	@Override
	public long count() {
		return map.count();
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractList#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, E object) {
		// shift the elements from index on up by one
		for (long i = size() - 1; i >= index; i--) {
			// Runs from the top down so each element is copied before its slot is overwritten.
			// Adding at 1 to [a,b,c] moves 2 to 3, then 1 to 2.
			map.put(i + 1, map.get(i));
		}
		map.put((long)index, object);

	}

	/* (non-Javadoc)
	 * @see java.util.AbstractList#remove(int)
	 */
	@Override
	public E remove(int index) {
		// Long.valueOf keeps the key a Long. size() is read after this removal, so it is one less
		// and the loop pulls keys index+1 and up down by one.
		E removed = map.remove(Long.valueOf(index));
		// shift the elements after index down by one
		for (long i = index, size = size(); i < size; i++) {
			map.put(i, map.remove(i + 1));
		}
		return removed;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractList#set(int, java.lang.Object)
	 */
	@Override
	public E set(int index, E element) {
		return map.put((long)index, element);
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractList#clear()
	 */
	@Override
	public void clear() {
		map.clear();
	}

}
