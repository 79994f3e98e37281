/*
 * Gives a transactional view of one named key-value store, identified by an ORID, by layering a
 * change map over the committed map through MergeMap. The owning StorageTransaction builds that
 * change map and is handed this view to do so.
 */
package com.bt.platform.orientdb.storage.tx;

import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.orientechnologies.orient.core.id.ORID;

public final class TxKeyValueStoreMap<K, V> extends MergeMap<K, V> {

    private String name;
    private ORID storeId;
    private StorageTransaction storageTx;

    public TxKeyValueStoreMap(String name, ORID storeId, AbstractNavigableMap<K, V> map,
            StorageTransaction storageTx) {
        super(map);
        this.name = name;
        this.storeId = storeId;
        this.storageTx = storageTx;
    }

    public String getName() {
        return name;
    }

    public ORID getStoreId() {
        return storeId;
    }

    public StorageTransaction getStorageTx() {
        return storageTx;
    }

    public KeyValueStore<K, V> getMainStore() {
        // Works only when the map given to the constructor is a KeyValueStoreMap; any other
        // AbstractNavigableMap makes this cast throw ClassCastException.
        return ((KeyValueStoreMap<K, V>) map).getStore();
    }

    public KeyValueStore getChangeStore() {
        // Returns null until a change map has been created.
        return changeMap != null ? changeMap.getUnderlyingStore() : null;
    }

    @Override
    protected ChangeStoreMap createChangeMap() {
        return storageTx.createChangeMap(this);
    }
}
