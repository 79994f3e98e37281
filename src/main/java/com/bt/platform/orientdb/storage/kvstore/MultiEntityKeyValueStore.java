/*
 * Presents one underlying store keyed by MultiEntityKey as a main store plus numbered substores
 * that share its storage. Each substore's keys carry its number as the MultiEntityKey index.
 * Substores come from the config's sub-configs in order at construction, or are appended later
 * through addSubstore; a substore's position in the list is its index. SubstoreCursor wraps each
 * caller key in a MultiEntityKey for that index. After moving the shared cursor, it checks that
 * the entry it landed on carries the same index. ListSerializer and MapSerializer persist list and
 * map views as only that integer index, so indexes must stay stable between writing and reading.
 */
package com.bt.platform.orientdb.storage.kvstore;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * V is the value type of the main store; substores always use Object values with their own key
 * type.
 */
public final class MultiEntityKeyValueStore<V> extends AbstractKeyValueStore<MultiEntityKey, V> {
    /**
     * Shared backing store that every substore and every SubstoreCursor reads and writes through.
     */
    private KeyValueStore<MultiEntityKey,V> store;
    /**
     * List position equals substore index; this class only appends to the list, so existing
     * indexes never shift.
     */
    private List<KeyValueStore<?,?>> subStores = new ArrayList<KeyValueStore<?, ?>>();

    public MultiEntityKeyValueStore(KeyValueStore<MultiEntityKey,V> store) {
        super(store.getEnv());
        this.store = store;
        // The wrapped store's config must be a MultiEntityStoreConfig, or the cast on the next
        // line throws ClassCastException.
        this.config = store.getConfig();
        List<KeyValueStoreConfig> substoreConfigs = ((MultiEntityStoreConfig)this.config).getSubConfigs();
        // The counter makes the n-th sub-config become substore n; for example, three sub-configs
        // give indexes 0, 1 and 2.
        int i = 0;
        for(KeyValueStoreConfig substoreConfig : substoreConfigs) {
            KeyValueStore<?,?> substore = new Substore(i, store, substoreConfig);
            subStores.add(substore);
            i++;
        }
    }
    public KeyValueStore getUnderlyingStore() {
        return store;
    }
    
    /**
     * Treats the substore as a single-value slot by reading the value of its first entry, or null
     * if it has none; an index outside the list makes getSubstore throw IndexOutOfBoundsException
     * first.
     */
    public Object getValue(int index) {
        KeyValueStore<?,?> substore = getSubstore(index);
        
        if(substore != null) {
            Map.Entry<?,?> entry = substore.first();
            return  entry != null ? entry.getValue() : null;
        }
        // TODO need decent error handling
        return null;
    }
    public void setValue(int index, Object value) {
        KeyValueStore substore = getSubstore(index);
        if(substore != null) {
            // Writing always under key 0 means repeated calls target the same key, which getValue
            // reaches through first().
            substore.put(0, value);
        }
        // TODO need decent error handling
    }
    /**
     * @return the substore associated with the index
     */
    public KeyValueStore<?,?> getSubstore(int index) {
        return subStores.get(index);
    }
    /**
     * We can not change the current substore index, as otherwise the keys will go wrong
     */
    public KeyValueStore<?,?> addSubstore(KeyValueStoreConfig substoreConfig) {
        // The config is also appended to the shared sub-config list, keeping that list aligned
        // with subStores by position.
        List<KeyValueStoreConfig> substoreConfigs = ((MultiEntityStoreConfig)this.config).getSubConfigs();
        substoreConfigs.add(substoreConfig);
        // The new index is the current size; with two existing substores, the new one gets index
        // 2.
        KeyValueStore<?,?> substore = new Substore(subStores.size(), store, substoreConfig);
        subStores.add(substore);
        return substore;
    }
    public List<?> newList() {
        // Builds a substore with numerically compared long keys and arbitrary object values, then
        // wraps it as a list view.
        KeyValueStoreConfig<Long,Object> arrayStoreConfig = new KeyValueStoreConfig<Long, Object>();
        arrayStoreConfig.setKeySerializer(Serializer.LONG_SERIALIZER);
        arrayStoreConfig.setKeyComparator(KeyComparator.LONG_CMP);
        arrayStoreConfig.setValSerializer(Serializer.OBJECT_SERIALIZER);
        KeyValueStore<?,?> substore = addSubstore(arrayStoreConfig);
        return new KeyValueStoreList<Object>((KeyValueStore)substore);
    }
    /**
     * Registers a substore for the set but returns no set view.
     */
    public Set<?> newSet(KeyDefinition keyDef) {
        // Key serialization and ordering come from keyDef, and values are arbitrary objects.
        KeyValueStoreConfig<Object,Object> setStoreConfig = new KeyValueStoreConfig<Object, Object>();
        setStoreConfig.setKeySerializer(keyDef.getSerializer());
        setStoreConfig.setKeyComparator(keyDef.getComparator());
        setStoreConfig.setValSerializer(Serializer.OBJECT_SERIALIZER);
        addSubstore(setStoreConfig);
        return null;
    }
    /**
     * Same configuration as a set, with keys ordered by keyDef's comparator, exposed through a map
     * view over the new substore.
     */
    public Map<?,?> newMap(KeyDefinition keyDef) {
        KeyValueStoreConfig<Object,Object> mapStoreConfig = new KeyValueStoreConfig<Object, Object>();
        mapStoreConfig.setKeySerializer(keyDef.getSerializer());
        mapStoreConfig.setKeyComparator(keyDef.getComparator());
        mapStoreConfig.setValSerializer(Serializer.OBJECT_SERIALIZER);
        KeyValueStore<?,?> substore = addSubstore(mapStoreConfig);
        return new KeyValueStoreMap<Object,Object>((KeyValueStore)substore); 
    }
    //AbstractStore methods, simply passes to the underlying store
    @Override
    public KeyValueCursor<MultiEntityKey,V> cursor() {
        // Cursor, count, clear and drop act on the whole shared store, so they also cover entries
        // written through substores.
        return store.cursor();
    }
    @Override
    public long count() {
        return store.count();
    }
    @Override
    public void clear() {
        store.clear();
    }
    @Override
    public void drop() {
        store.drop();
    }
    @Override
    public void merge(KeyValueStore<MultiEntityKey, V> changeStore) {
        store.merge(changeStore);
    }
    @Override
    public void close() throws IOException {
        store.close();
    }
    
    
    /**
     * Inner class bound to this store instance, so read resolves the index against this store's
     * substores; write requires the list's store to be a Substore, or the cast throws
     * ClassCastException.
     */
    final class ListSerializer implements Serializer.ObjectSerializer.CustomObjectSerializer {
        @Override
        public Object read(Input input) {
            int index = input.readInt();
            KeyValueStore substore = getSubstore(index);
            return new KeyValueStoreList(substore);
        }

        @Override
        public void write(Output output, Object obj) {
            KeyValueStoreList list = (KeyValueStoreList)obj;
            Substore substore = (Substore)list.getStore();
            int index = substore.getIndex();
            output.writeInt(index);
        }
    }
    /**
     * Mirrors ListSerializer for map views: only the substore index is written, and read rebuilds
     * a map over the substore at that index.
     */
    final class MapSerializer implements Serializer.ObjectSerializer.CustomObjectSerializer {
        @Override
        public Object read(Input input) {
            int index = input.readInt();
            KeyValueStore substore = getSubstore(index);
            return new KeyValueStoreMap(substore);
        }

        @Override
        public void write(Output output, Object obj) {
            KeyValueStoreMap map = (KeyValueStoreMap)obj;
            Substore substore = (Substore)map.getStore();
            int index = substore.getIndex();
            output.writeInt(index);
        }
    }
    /**
     * Static nested class; it holds only the shared store and its own index, and takes env from
     * the shared store but keeps its own config.
     */
    final static class Substore<Ks> extends AbstractKeyValueStore<Ks,Object>
    {
        private KeyValueStore<MultiEntityKey,Object> store;
        private int index;
        public Substore(){}
        public Substore(int index,KeyValueStore<MultiEntityKey,Object> store, KeyValueStoreConfig<Ks, Object> config ) {
            this.store = store;
            this.env = store.getEnv();
            this.config = config;
            this.index = index;
        }
        public int getIndex() {
            return index;
        }

        @Override
        public KeyValueCursor<Ks, Object> cursor() {
            // Every call builds a fresh SubstoreCursor around a new cursor of the shared store, so
            // cursors do not share position.
            SubstoreCursor<Ks> cursor = new SubstoreCursor(index);
            cursor.storeCursor = store.cursor();
            return cursor;
        }

        @Override
        public long count() {
            return 0;
        }

        @Override
        public void clear() {
            // Removes only this index's entries, by walking them through a substore cursor.
            KeyValueCursor<Ks, Object> cursor = cursor();
            ((SubstoreCursor)cursor).clear();
        }

        /**
         * Drop, merge and close leave the shared store alone, since the outer store owns it.
         */
        @Override
        public void drop() {
            // do nothing
            
        }

        @Override
        public void merge(KeyValueStore<Ks, Object> changeStore) {
            // do nothing
        }

        @Override
        public void close() throws IOException {
            // do nothing
        }
    }
    final static class SubstoreCursor<Ks> implements KeyValueCursor<Ks, Object>
    {
        private int index;
        private KeyValueCursor<MultiEntityKey,Object> storeCursor;
        /**
         * Live view that reads through to storeCursor on each call, so it reflects wherever the
         * underlying cursor currently sits.
         */
        private EntryImpl entry;
        /**
         * A single mutable key reused by every lookup; each call overwrites it, so a caller must
         * not keep the instance.
         */
        private MultiEntityKey multiEntityKey;
        
        SubstoreCursor(int index)
        {
            this.entry = new EntryImpl();
            this.index = index;
            this.multiEntityKey = new MultiEntityKey(index);
        }
        @Override
        public void close() throws IOException {
            // nothing to release
        }

        @Override
        public boolean first() {
            // The index-0 shortcut relies on index-0 entries sorting before all others in the
            // shared store. Other indexes seek just above the lowest possible key of their index;
            // for an index 2 with no entries, higher lands on an index-3 entry and the check
            // returns false.
            if(this.index == 0) {
                return storeCursor.first() && storeCursor.entry().getKey().getIndex() == index;
            }
            MultiEntityKey multiEntityKey = getMultiEntityKey(KeyComparator.ALWAYS_LESS_KEY);
            boolean val =  storeCursor.higher(multiEntityKey);
            return val && storeCursor.entry().getKey().getIndex() == index;
        }

        @Override
        public boolean last() {
            // Strategy: look up the entry just below ALWAYS_GREATER_KEY, then check the entry belongs to this index
            MultiEntityKey multiEntityKey = getMultiEntityKey(KeyComparator.ALWAYS_GREATER_KEY);
            // If this index has no entries, lower lands on an entry of a smaller index (or none),
            // and false is returned.
            return storeCursor.lower(multiEntityKey) && storeCursor.entry().getKey().getIndex() == index;
        }
        
        @Override
        public boolean set(Ks key) {
            // No index check is needed, because an exact match on the composite key already fixes
            // the index.
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.set(multiEntityKey);
        }

        @Override
        public boolean lower(Ks key) {
            // Strategy: move the underlying cursor, then check the entry belongs to this index
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            // Asking for an entry below this index's smallest key moves the shared cursor onto a
            // smaller index's entry; false is returned, but the cursor has still moved.
            boolean val = storeCursor.lower(multiEntityKey);
            if(val) {
                multiEntityKey = storeCursor.entry().getKey();
                return multiEntityKey.getIndex() == index;
            }
            return false;
        }

        @Override
        public boolean floor(Ks key) {
            // Strategy: move the underlying cursor, then check the entry belongs to this index
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            boolean val = storeCursor.floor(multiEntityKey);
            if(val) {
                multiEntityKey = storeCursor.entry().getKey();
                return multiEntityKey.getIndex() == index;
            }
            return false;
        }

        @Override
        public boolean ceiling(Ks key) {
            // Same pattern as floor: seek with the composite key, then reject an entry that
            // belongs to another index.
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            boolean val = storeCursor.ceiling(multiEntityKey);
            if(val) {
                multiEntityKey = storeCursor.entry().getKey();
                return multiEntityKey.getIndex() == index;
            }
            return false;
        }

        @Override
        public boolean higher(Ks key) {
            // Strategy: move the underlying cursor, then check the entry belongs to this index
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            boolean val = storeCursor.higher(multiEntityKey);
            if(val) {
                multiEntityKey = storeCursor.entry().getKey();
                return multiEntityKey.getIndex() == index;
            }
            return false;
        }

        @Override
        public boolean firstValue(Ks key) {
            // Value-level operations pass the composite key straight through without an index
            // check, since the key already names this index.
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.firstValue(multiEntityKey);
        }

        @Override
        public boolean lastValue(Ks key) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.lastValue(multiEntityKey);
        }

        @Override
        public boolean set(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.set(multiEntityKey, value);
        }

        @Override
        public boolean lowerValue(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.lowerValue(multiEntityKey, value);
        }

        @Override
        public boolean floorValue(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.floorValue(multiEntityKey, value);
        }

        @Override
        public boolean ceilingValue(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.ceilingValue(multiEntityKey, value);
        }

        @Override
        public boolean higherValue(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.higherValue(multiEntityKey, value);
        }

        @Override
        public boolean next() {
            // Stepping past this index's last entry returns false while the shared cursor sits on
            // the next index's entry; clear depends on this to stop.
            boolean next =  storeCursor.next();
            if(next) {
                MultiEntityKey multiEntityKey = storeCursor.entry().getKey();
                return multiEntityKey.getIndex() == index;
            }
            return next;
        }

        @Override
        public boolean prev()  {
            // Symmetric to next: stepping before this index's first entry returns false.
            boolean prev =  storeCursor.prev();
            if(prev) {
                MultiEntityKey multiEntityKey = storeCursor.entry().getKey();
                return multiEntityKey.getIndex() == index;
            }
            return prev;
        }
        
        @Override
        public java.util.Map.Entry<Ks, Object> entry() {
            return entry;
        }

        
        @Override
        public long count() {
            return storeCursor.count();
        }
        @Override
        public <Vk, Vv> KeyValueCursor<Vk, Vv> values() {
           // Passes null, which values(Ks) forwards as a null composite key instead of wrapping
           // it.
           return values(null);
        }
        @Override
        public <Vk, Vv> KeyValueCursor<Vk, Vv> values(Ks key) {
            // A null key is not wrapped, because getMultiEntityKey would otherwise store null
            // inside the reused key.
            MultiEntityKey multiEntityKey = key != null ? getMultiEntityKey(key) : null;
            return storeCursor.values(multiEntityKey);
        }
        @Override
        public <Vk, Vv> java.util.Map.Entry<Ks, KeyValueCursor<Vk,Vv>> valueEntries(Ks key)  {
            // not supported for substores
            return null;
        }
        
        @Override
        public <Vk, Vv> KeyValueStore<Vk, Vv> valuesStore(Ks key) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.valuesStore(multiEntityKey);
        }

        @Override
        public <Vk, Vv> KeyValueStoreMap<Vk, Vv> valuesMap(Ks key) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.valuesMap(multiEntityKey);
        }
        @Override
        public boolean replace(Ks key, Object value, boolean replaceCurrent) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.replace(multiEntityKey,  value, replaceCurrent);
        }
        @Override
        public boolean put(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.put(multiEntityKey,  value);
        }
        @Override
        public boolean putValue(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.putValue(multiEntityKey,  value);
        }
        @Override
        public boolean append(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.append(multiEntityKey, value);
        }
        @Override
        public boolean appendValue(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.appendValue(multiEntityKey, value);
        }
        @Override
        public boolean remove(Ks key, Object value) {
            MultiEntityKey multiEntityKey = getMultiEntityKey(key);
            return storeCursor.remove(multiEntityKey, value);
        }
        @Override
        public boolean remove() {
            return storeCursor.remove();
        }
        
        /**
         * Removes the current entry, then advances while next stays within this index. For entries
         * (1,a), (1,b), (2,x) on substore 1, the loop stops once next reaches (2,x) or the end of
         * the store.
         */
        void clear() {
            if(first()) {
               do {
                   remove();
               } while(next());
            }
        }
        /**
         * Sets the caller key into the shared instance and returns that same object, not a copy.
         */
        private MultiEntityKey getMultiEntityKey(Object key) {
            // reuses the cursor's key instance for this index
            multiEntityKey.setKey(key);
            return multiEntityKey;
        }
        
        /**
         * Each accessor re-reads storeCursor.entry(), returning null when the underlying cursor
         * has no entry.
         */
        final class EntryImpl implements java.util.Map.Entry<Ks, Object>
        {
            @Override
            public Ks getKey() {
                Map.Entry<MultiEntityKey, Object> multiEntry = storeCursor.entry();
                // Unwraps the caller-level key from the composite key, dropping the index.
                return multiEntry != null ? (Ks)multiEntry.getKey().getKey() : null;
            }
            @Override
            public Object getValue() {
                Map.Entry<MultiEntityKey, Object> multiEntry = storeCursor.entry();
                return multiEntry != null ? multiEntry.getValue() : null;
            }
            @Override
            public Object setValue(Object value) {
                Map.Entry<MultiEntityKey, Object> multiEntry = storeCursor.entry();
                // Writes through the underlying entry, so the change goes to the shared store's
                // current entry.
                return multiEntry != null ? multiEntry.setValue(value) : null;
            }
        }
    }
}
