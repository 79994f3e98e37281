/*
 * Binds key-value store transactions to the current storage transaction, one per env:
 * getTransaction reuses a registered one or opens and registers a new one, and close aborts and
 * unregisters it.
 */
package com.bt.platform.orientdb.storage.tx;

import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTx;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope;

public final class KeyValueStorageTxScope extends KeyValueStoreTxScope {

  @Override
  public KeyValueStoreTx getTransaction(boolean readOnly) {
    StorageTransaction tx = StorageTransaction.current();
    KeyValueStoreTx keyValTx = tx.getKeyValueStoreTx(env);

    // Only the first call per env creates a transaction, so later calls get that one whatever
    // readOnly they pass.
    if (keyValTx == null) {
      if (readOnly) {
        // Read-only transactions open at the store's current read transaction id.
        StoreVersions vers = tx.getStorage().getTM().getStoreVersions(env);
        long storeReadVersion = vers.getStoreReadTxId();
        keyValTx = createTransaction(storeReadVersion);
      } else {
        keyValTx = createWriteTransaction();
      }
      tx.addKeyValueStoreTx(env, keyValTx);
    }
    return keyValTx;
  }

  @Override
  public void close() {
    StorageTransaction tx = StorageTransaction.current();
    // There may be no current storage transaction here, so this checks for null.
    if (tx != null) {
      KeyValueStoreTx keyValTx = tx.getKeyValueStoreTx(env);
      if (keyValTx != null) {
        keyValTx.abort();
        tx.removeKeyValueStoreTx(env);
      }
    }
  }
}
