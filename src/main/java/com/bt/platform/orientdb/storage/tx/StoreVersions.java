package com.bt.platform.orientdb.storage.tx;

import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Maps the commit versions of the transaction manager to the versions of one store environment,
 * so that a transaction reads the store as it was at its read version.
 */
public final class StoreVersions {

    private final KeyValueStoreEnv storeEnv;
    // Store version before the first commit seen here
    private final long baseVersion;
    // Commit version -> store version
    private final ConcurrentSkipListMap<Integer, Long> versions = new ConcurrentSkipListMap<>();

    public StoreVersions(KeyValueStoreEnv storeEnv) {
        this.storeEnv = storeEnv;
        this.baseVersion = storeEnv.getStoreVersion();
    }

    public void addVersion(int commitVersion, long storeVersion) {
        versions.put(commitVersion, storeVersion);
    }

    /**
     * Called once no reader uses the commit version any more (nor an older one): the store versions
     * of older commits are then needed by nobody and are released. The given one stays, as readers of
     * later commits that did not change this store still read it.
     */
    public void removeVersion(int commitVersion) {
        Map.Entry<Integer, Long> entry;
        while ((entry = versions.lowerEntry(commitVersion)) != null) {
            versions.remove(entry.getKey());
            storeEnv.releaseStoreVersion(entry.getValue());
        }
    }

    /**
     * The store version the current transaction reads.
     */
    public long getStoreReadTxId() {
        StorageTransaction tx = StorageTransaction.current();
        int readVersion = tx != null ? tx.getReadVersion() : 0;
        Map.Entry<Integer, Long> entry = versions.floorEntry(readVersion);
        return entry != null ? entry.getValue() : baseVersion;
    }

    @Override
    public String toString() {
        return storeEnv + ":" + versions;
    }
}
