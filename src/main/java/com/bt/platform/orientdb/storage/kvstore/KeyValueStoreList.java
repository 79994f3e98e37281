/*
 * Presents a KeyValueStore with Long keys as a java.util.List, widening each int index to a long
 * key and sending every read, write and removal straight to the store.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.bt.platform.orientdb.storage.collection.BigCollection;

import java.io.IOException;
import java.util.AbstractList;

public class KeyValueStoreList<E> extends AbstractList<E> implements BigCollection
{

	private KeyValueStore<Long, E> store;

	public KeyValueStoreList(KeyValueStore<Long, E> store)
	{
		this.store = store;
	}

	public KeyValueStore<Long, E> getStore()
	{
		return this.store;
	}
	
	@Override
    public E get(int index)
    {
	    return store.get((long)index);
    }

	@Override
    public int size()
    {
	    // Narrows the store's long count to int; count() returns the full value.
	    return (int)store.count();
    }

	@Override
    public void close() throws IOException
    {
		store.close();
    }
	
	@Override
	public long count() {
		return store.count();
	}
	
	@Override
	public void add(int index, E element) {
		// Writes under the index key, so unlike ArrayList no later elements shift.
		store.put((long)index, element);
	}
	
	@Override
	public E remove(int index) {
		store.remove((long)index);
		return null;
	}
	
	@Override
	public E set(int index, E element) {
		store.put((long)index, element);
		return element;
	}
	
	@Override
	public void clear() {
		store.clear();
	}
}
