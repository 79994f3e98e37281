/*
 * Holds the key-value environment for transaction bookkeeping. As written, it reports commit
 * version 0 and last transaction id 0, and it never reports itself dirty.
 */
package com.bt.platform.orientdb.storage.tx;

import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;

public final class TransactionStore {

    // Tx Store Env
    private KeyValueStoreEnv txStoreEnv;
    // Underlying Transaction Store
    private KeyValueStore txStore;

    public TransactionStore(KeyValueStoreEnv txStoreEnv) {
        this.txStoreEnv = txStoreEnv;
    }

    public int getCurrentCommitVersion() {
        return 0;
    }

    public int getLastTxId() {
        return 0;
    }

    public boolean isDirty() {
        return false;
    }
}
