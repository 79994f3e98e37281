package com.bt.platform.orientdb.storage.collection;

import java.util.AbstractMap;

/**
 * Immutable key/value pair, used for entries copied out of a store.
 * @param <K> the key type
 * @param <V> the value type
 */
public class KeyValueEntry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

	private static final long serialVersionUID = 1L;

	public KeyValueEntry(K key, V value) {
		super(key, value);
	}
}
