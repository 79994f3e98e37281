/*
 * Implements the lookup, navigation and write operations of a key-value store by opening a new
 * cursor from the subclass's cursor() for each call, positioning it, and then reading its current
 * entry. Query methods return null when the cursor's positioning call reports false, so a missing
 * key and a stored null value look the same here. The environment and configuration fields are
 * shared state; count(K) and toString() read the configuration.
 */
package com.bt.platform.orientdb.storage.kvstore;

import java.util.Map;

public abstract class AbstractKeyValueStore<K,V> implements KeyValueStore<K,V> {


    /**
     * Read by count(K) to choose how duplicates are counted and by toString() for the name; the
     * no-argument and env-only constructors leave it null.
     */
    protected KeyValueStoreConfig<K,V> config;

    protected KeyValueStoreEnv env;

    public AbstractKeyValueStore() {}


    public AbstractKeyValueStore(KeyValueStoreEnv env) {
        this.env = env;
    }

    public AbstractKeyValueStore(KeyValueStoreConfig<K,V> config, KeyValueStoreEnv env) {
        this.env = env;
        this.config = config;
    }

    @Override
    public KeyValueStoreEnv getEnv() {
        return env;
    }

    @Override
    public KeyValueStoreConfig<K, V> getConfig() {
        return config;
    }

    /**
     * Positions a new cursor on the key with set(key) and returns the value of the entry it lands
     * on, or null when set reports no match.
     */
    @Override
    public V get(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.set(key)) {
            return cur.entry().getValue();
        }
        return null;
    }

    @Override
    public Map.Entry<K,V> getEntry(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.set(key)) {
            return cur.entry();
        }
        return null;
    }

    @Override
    public Map.Entry<K,V> first() {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.first()) {
            return cur.entry();
        }
        return null;
    }

    @Override
    public Map.Entry<K,V> last() {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.last()) {
            return cur.entry();
        }
        return null;
    }

    /**
     * firstValue and lastValue position on the first or last value the cursor finds under the key;
     * null when it reports none.
     */
    @Override
    public V firstValue(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.firstValue(key)) {
            return cur.entry().getValue();
        }
        return null;
    }

    @Override
    public V lastValue(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.lastValue(key)) {
            return cur.entry().getValue();
        }
        return null;
    }

    /**
     * lower, floor, ceiling and higher each delegate to the cursor method of the same name and
     * return its current entry, or null when that call returns false.
     */
    @Override
    public Map.Entry<K,V> lower(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.lower(key)) {
            return cur.entry();
        }
        return null;
    }

    @Override
    public Map.Entry<K,V> floor(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.floor(key)) {
            return cur.entry();
        }
        return null;
    }

    @Override
    public Map.Entry<K,V> ceiling(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.ceiling(key)) {
            return cur.entry();
        }
        return null;
    }

    @Override
    public Map.Entry<K,V> higher(K key) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.higher(key)) {
            return cur.entry();
        }
        return null;
    }

    /**
     * Uses the cursor's two-argument set, so the match depends on both key and value; returns the
     * value found there, or null.
     */
    @Override
    public V getValue(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.set(key, value)) {
            return cur.entry().getValue();
        }
        return null;
    }

    @Override
    public V lowerValue(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.lowerValue(key, value)) {
            return cur.entry().getValue();
        }
        return null;
    }

    @Override
    public V floorValue(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.floorValue(key, value)) {
            return cur.entry().getValue();
        }
        return null;
    }

    @Override
    public V ceilingValue(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.ceilingValue(key, value)) {
            return cur.entry().getValue();
        }
        return null;
    }

    @Override
    public V higherValue(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        if(cur.higherValue(key, value)) {
            return cur.entry().getValue();
        }
        return null;
    }

    @Override
    public boolean contains(K key) {
        KeyValueCursor<K,V> cur = cursor();
        return cur.set(key);
    }

    @Override
    public boolean contains(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        return cur.set(key, value);
    }

    /**
     * put maps to the cursor's replace(key, value, false), while putIfAbsent maps to the cursor's
     * put, so the store and cursor method names do not line up.
     */
    @Override
    public void put(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        cur.replace(key, value, false);
    }

    @Override
    public void putIfAbsent(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        cur.put(key, value);
    }

    @Override
    public void append(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        cur.append(key, value);
    }

    @Override
    public void appendValue(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        cur.appendValue(key, value);
    }

    /**
     * Passes a null value, leaving the cursor's remove(key, value) to decide what a null value
     * matches.
     */
    @Override
    public boolean remove(K key) {
        return remove(key, null);
    }

    @Override
    public boolean remove(K key, V value) {
        KeyValueCursor<K,V> cur = cursor();
        return cur.remove(key, value);
    }

    /**
     * Relies on the no-argument count() that subclasses supply.
     */
    @Override
    public boolean isEmpty() {
        return count() == 0;
    }

    /**
     * Without duplicates a key holds at most one entry, so the result is 1 or 0 from contains;
     * with duplicates the cursor's count() after set(key) gives the number of values under the
     * key, e.g. three values under one key give 3.
     */
    @Override
    public long count(K key) {
        if(!config.isAllowDuplicates()) {
            return contains(key) ? 1 : 0;
        } else {
            KeyValueCursor<K,V> cur = cursor();
            if(cur.set(key)) {
                return cur.count();
            }
        }
        return 0;
    }

    @Override
    public long size() {
        return 0;
    }

    /**
     * The cast is unchecked, so mismatched Vk and Vv types show up only as a ClassCastException
     * when entries are read.
     */
    @Override
    public <Vk,Vv> KeyValueCursor<Vk,Vv> valueCursor(K key) {
        KeyValueCursor<K,V> cursor = cursor();
        return (KeyValueCursor<Vk,Vv>)cursor.values(key);
    }

    @Override
    public <Vk,Vv> KeyValueStore<Vk,Vv> valueStore(K key) {
        KeyValueCursor<K,V> cursor = cursor();
        return (KeyValueStore<Vk,Vv>)cursor.valuesStore(key);
    }


    @Override
    public <Vk,Vv> KeyValueStoreMap<Vk,Vv> valueMap(K key) {
        KeyValueCursor<K,V> cursor = cursor();
        return (KeyValueStoreMap<Vk,Vv>)cursor.valuesMap(key);
    }



    /**
     * Joins the environment's text with the configured name, or "MAIN" when the name is null, e.g.
     * an environment printing "db" gives "db:MAIN".
     */
    @Override
    public String toString() {
        return env + ":" + (config.getName() != null ? config.getName() : "MAIN");
    }


}
