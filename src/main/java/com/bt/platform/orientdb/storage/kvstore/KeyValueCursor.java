/*
 * Declares a closeable cursor over a key-value store. Key positioning (first, last, set, lower,
 * floor, ceiling, higher), the value-qualified variants, and next and prev all report success as a
 * boolean. entry and count read from the cursor, and the values methods expose the values under
 * one key as a nested cursor, store or map.
 */
package com.bt.platform.orientdb.storage.kvstore;

import java.io.Closeable;
import java.util.Map;

public interface KeyValueCursor<K,V> extends Closeable {

    boolean first();

    boolean last();

    boolean set(K key);

    boolean lower(K key);

    boolean floor(K key);

    boolean ceiling(K key);

    boolean higher(K key);

    boolean firstValue(K key);
    boolean lastValue(K key);

    boolean set(K key, V value);

    boolean lowerValue(K key, V value);

    boolean floorValue(K key, V value);

    boolean ceilingValue(K key, V value);

    boolean higherValue(K key, V value);

    boolean next();

    boolean prev();

    Map.Entry<K,V> entry();

    long count();

    <Vk,Vv> KeyValueCursor<Vk, Vv> values();

    <Vk,Vv> KeyValueCursor<Vk,Vv> values(K key);

    <Vk,Vv> Map.Entry<K,KeyValueCursor<Vk, Vv>> valueEntries(K key);

    <Vk,Vv> KeyValueStore<Vk, Vv> valuesStore(K key);

    <Vk,Vv> KeyValueStoreMap<Vk, Vv> valuesMap(K key);

    boolean replace(K key, V value, boolean replaceCurrent);

    boolean put(K key, V value);

    boolean putValue(K key, V value);

    boolean append(K key, V value);

    boolean appendValue(K key, V value);

    boolean remove();

    boolean remove( K key, V value);














}
