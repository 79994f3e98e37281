/*
 * Stores and reads key-value data in one LMDB database handle, using whichever transaction the
 * environment holds as current. Reads such as cursor and count use that transaction as it is,
 * while merge, clear and drop first call writeTx, so a read-only transaction is replaced by a
 * write transaction before anything changes. merge passes the native pointers of two cursors to a
 * JNI routine that applies the change store's entries to this store. LMDB failures are logged and
 * rethrown as KeyValueStoreException with the store's string form attached.
 */
package com.bt.platform.orientdb.storage.kvstore.lmdb;

import com.bt.platform.orientdb.storage.kvstore.AbstractKeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueCursor;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreException;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope;
import com.bt.platform.utils.logger.Logger;

import org.fusesource.lmdbjni.Database;
import org.fusesource.lmdbjni.JNI;
import org.fusesource.lmdbjni.LMDBException;
import org.fusesource.lmdbjni.Transaction;
import org.fusesource.lmdbjni.Util;

final class LMDBKeyValueStore<K, V> extends AbstractKeyValueStore<K, V> {

    private static Logger logger = Logger.getLogger(LMDBKeyValueStore.class);
    /**
     * Native merge error codes that the catch in merge reports as concurrent modification of the
     * store, the second one for a deleted record.
     */
    private static final int VERSION_MISMATCH_ERR = -30601;
    private static final int VERSION_MISMATCH_DELETED_ERR = -30602;

    private Database db;

    LMDBKeyValueStore(KeyValueStoreConfig<K, V> config, LMDBKeyValueStoreEnv env, Database db) {
        super(config, env);
        this.db = db;
    }

    Database getDb() {
        return db;
    }

    @Override
    public KeyValueCursor<K, V> cursor() {
        LMDBKeyValueStoreTx tx = (LMDBKeyValueStoreTx) env.getTx();
        return tx.cursor(this);
    }

    @Override
    public long count() {
        try {
            Transaction tx = ((LMDBKeyValueStoreTx) env.getTx()).tx;
            // ms_entries is read inside the current transaction, so the count matches that
            // transaction's view of the store.
            return db.stat(tx).ms_entries;
        } catch (LMDBException e) {
            logger.fatal("Unable to get store count:" + this.toString(), e);
            throw new KeyValueStoreException(e.getErrorCode(), e.getMessage(), this.toString());
        }
    }

    /**
     * Merges the change store into this store natively, cursor to cursor.
     */
    @Override
    public void merge(KeyValueStore<K, V> changeStore) {
        try {
            LMDBKeyValueStore<K, V> lmdbChangeStore = (LMDBKeyValueStore<K, V>) changeStore;
            long changeCursorPointer = ((LMDBCursor) lmdbChangeStore.cursor()).pointer();
            writeTx();
            // This cursor is fetched only after writeTx, so it belongs to the write transaction;
            // enableWrite reopens cached cursors when it swaps out a read-only transaction.
            long cursorPointer = ((LMDBCursor) cursor()).pointer();
            int rc = 0;
            // Stores that allow duplicate keys need the duplicate-aware native merge; both
            // variants return an LMDB-style rc.
            if (config.isAllowDuplicates())
                rc = JNI.merge_dup_store_changes(changeCursorPointer, cursorPointer);
            else
                rc = JNI.merge_store_changes(changeCursorPointer, cursorPointer);
            // A non-zero rc is raised as LMDBException and handled by the catch below, like a
            // failure in the calls above.
            Util.checkErrorCode(rc);
        } catch (LMDBException e) {
            logger.fatal("Failed to merge store:" + env + " Error code:" + e.getErrorCode(), e);
            int errorCode = e.getErrorCode();
            String msg = e.getMessage();
            // Any code other than these two keeps the LMDB message.
            if (errorCode == VERSION_MISMATCH_ERR)
                msg = "Concurrent modification of store:" + this;
            else if (errorCode == VERSION_MISMATCH_DELETED_ERR)
                msg = "Concurrent modification of store (record deleted):" + this;
            throw new KeyValueStoreException(e.getErrorCode(), msg, this.toString());
        }
    }

    @Override
    public void clear() {
        try {
            // With del false, LMDB empties the database but keeps the handle open.
            db.drop(writeTx().tx, false);
        } catch (LMDBException e) {
            logger.fatal("Unable to clear store:" + this.toString(), e);
            throw new KeyValueStoreException(e.getErrorCode(), e.getMessage(), this.toString());
        }
    }

    @Override
    public void drop() {
        try {
            // With del true, LMDB deletes the database itself and closes its handle.
            db.drop(writeTx().tx, true);
        } catch (LMDBException e) {
            logger.fatal("Unable to drop store:" + this.toString(), e);
            throw new KeyValueStoreException(e.getErrorCode(), e.getMessage(), this.toString());
        }
    }

    @Override
    public void close() {
        try {
            // Close failures are only logged, so close never throws.
            db.close();
        } catch (Exception e) {
            logger.fatal("Unable to close store:" + this.toString(), e);
        }
    }

    /**
     * Takes the scope's current transaction and upgrades it to writable in place, so later reads
     * in the same transaction see the writes.
     */
    LMDBKeyValueStoreTx writeTx() {
        KeyValueStoreTxScope txScope = env.getTxScope();
        LMDBKeyValueStoreTx tx = (LMDBKeyValueStoreTx) txScope.getTransaction(false);
        tx.enableWrite();
        return tx;
    }
}
