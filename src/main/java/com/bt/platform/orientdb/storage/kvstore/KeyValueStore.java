package com.bt.platform.orientdb.storage.kvstore;

import java.io.Closeable;
import java.util.Map;

public interface KeyValueStore<K,V> extends Closeable {

    KeyValueStoreEnv getEnv();

    KeyValueStoreConfig<K,V> getConfig();

    V get(K key);

    Map.Entry<K,V> getEntry(K key);

    Map.Entry<K,V> first();

    Map.Entry<K,V> last();

    V firstValue(K key);

    V lastValue(K key);

    Map.Entry<K,V> lower(K key);

    Map.Entry<K,V> floor(K key);

    Map.Entry<K,V> ceiling(K key);

    Map.Entry<K,V> higher(K key);

    V getValue(K key, V value);

    V lowerValue(K key, V value);

    V floorValue(K key, V value);

    V ceilingValue(K key, V value);

    V higherValue(K key, V value);

    boolean contains(K key);

    boolean contains(K key, V value);

    void put(K key, V value);

    void putIfAbsent(K key, V value);

    void append(K key, V value);

    void appendValue(K key, V value);

    boolean remove(K key);
    boolean remove(K key, V value);

    KeyValueCursor<K,V> cursor();

    <Vk,Vv> KeyValueCursor<Vk, Vv> valueCursor(K key);

    <Vk,Vv> KeyValueStore<Vk,Vv> valueStore(K key);

    <Vk,Vv> KeyValueStoreMap<Vk,Vv> valueMap(K key);

    // Returns the count of unique keys.
    // Under case of duplicates this would return count of unique keys.
    long count();

    boolean isEmpty();

    // Returns count of values under given key.
    long count (K key);

    // Returns number of elements in the store.
    long size();

    void clear();

    void drop();

    void merge (KeyValueStore<K,V> store);

}
