/*
 * Wraps one LMDB transaction together with a cache of one cursor per store, keyed by the store's
 * string form. The two-argument constructor opens a read transaction at a given version, and the
 * other opens a write transaction. enableWrite turns a read-only transaction into a write
 * transaction and reopens every cached cursor on it. commit and abort close all cursors and clear
 * the transaction, so isActive then returns false; commit also passes a positive new version to
 * the environment.
 */
package com.bt.platform.orientdb.storage.kvstore.lmdb;

import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTx;

import java.util.HashMap;
import java.util.Map;

import org.fusesource.lmdbjni.Transaction;

final class LMDBKeyValueStoreTx implements KeyValueStoreTx {

    private LMDBKeyValueStoreEnv storeEnv;
    private long readVersion;
    Transaction tx;
    private boolean autoCommit;
    /**
     * Cleared on every commit or abort, so cursors never outlive their transaction.
     */
    private Map<String, LMDBCursor> cursors = new HashMap<String, LMDBCursor>();

    LMDBKeyValueStoreTx(LMDBKeyValueStoreEnv storeEnv, long readVersion) {
        this.storeEnv = storeEnv;
        this.readVersion = readVersion;
        this.tx = storeEnv.getEnv().createReadTransaction(readVersion);
    }

    LMDBKeyValueStoreTx(LMDBKeyValueStoreEnv storeEnv) {
        this.storeEnv = storeEnv;
        this.tx = storeEnv.getEnv().createWriteTransaction();
    }

    public LMDBCursor cursor(LMDBKeyValueStore store) {
        String key = store.toString();
        LMDBCursor cur = cursors.get(key);
        if (cur == null) {
            cur = new LMDBCursor(store, this);
            // reopen binds the new cursor to this wrapper's current transaction before it is
            // cached.
            cur.reopen();
            cursors.put(key, cur);
        }

        return cur;
    }

    void enableWrite() {
        // An LMDB read transaction cannot be upgraded, so it is aborted and a fresh write
        // transaction is created.
        if (tx != null && tx.isReadOnly()) {
            tx.abort();
            tx = null;
        }

        if (tx == null) {
            tx = storeEnv.getEnv().createWriteTransaction();
            // Cached cursors belonged to the aborted transaction and must be reopened on the new
            // one.
            for (Map.Entry<String, LMDBCursor> entry : cursors.entrySet()) {
                entry.getValue().reopen();
            }
        }
    }

    @Override
    public boolean isActive() {
        return tx != null;
    }

    @Override
    public void commit() {
        if (tx != null)
            try {
                long newVersion = tx.commit();
                // Only a positive version is passed on; the no-argument commit never asks to
                // release the previous version.
                if (newVersion > 0)
                    storeEnv.setStoreVersion(newVersion, false);
            } finally {
                // Runs even if commit throws, so cursors are closed and isActive reports false
                // either way.
                closeCursors();
                tx = null;
            }
    }

    @Override
    public void commit(boolean releasePrevVersion) {
        if (tx != null)
            try {
                long newVersion = tx.commit();
                if (newVersion > 0)
                    storeEnv.setStoreVersion(newVersion, releasePrevVersion);
            } finally {
                closeCursors();
                tx = null;
            }
    }

    @Override
    public void abort() {
        if (tx != null)
            try {
                tx.abort();
            } finally {
                closeCursors();
                tx = null;
            }
    }

    private void closeCursors() {
        for (Map.Entry<String, LMDBCursor> entry : cursors.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                // One cursor's close failure is printed, and the loop still closes the rest.
                e.printStackTrace();
            }
        }

        cursors.clear();
    }

    @Override
    public boolean isAutoCommit() {
        return autoCommit;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean isReadOnly() {
        return tx.isReadOnly();
    }

    @Override
    public String toString() {
        // Prints 0 when no transaction exists or it is no longer allocated.
        return "StoreTx:" + ((tx == null || !tx.isAllocated()) ? 0 : tx.pointer());
    }
}
