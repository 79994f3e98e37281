package org.fusesource.lmdbjni;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.Page;
import org.h2.mvstore.RootReference;

/**
 * Stands in for the project's LMDB fork (lmdbjni): a transaction. A write transaction works on the live
 * maps, a read transaction on the maps as of its version. Its cursors are freed when it ends.
 */
public class Transaction extends NativeObject implements AutoCloseable {
    private static final Field PREVIOUS_ROOT;
    private static final Method OPEN_READ_ONLY;

    static {
        try {
            PREVIOUS_ROOT = RootReference.class.getDeclaredField("previous");
            PREVIOUS_ROOT.setAccessible(true);
            OPEN_READ_ONLY = MVMap.class.getDeclaredMethod("openReadOnly", Page.class, long.class);
            OPEN_READ_ONLY.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final Env env;
    private final boolean readOnly;
    /** the MVStore version a read transaction sees */
    final long version;
    private final MVStore.TxCounter usage;
    private final Map<Database, MVMap<Item, byte[]>> views = new HashMap<>();
    final List<Cursor> cursors = new ArrayList<>();
    /** an MDB_RESERVE put whose data the caller is still writing: database, key, address, size */
    private Database reserveDb;
    private byte[] reserveKey;
    private long reserveAddress, reserveSize;

    Transaction(Env env, boolean readOnly, long version, MVStore.TxCounter usage) {
        this.env = env;
        this.readOnly = readOnly;
        this.version = version;
        this.usage = usage;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * @return the new version of a write transaction that changed something, else 0
     */
    public long commit() {
        if (!isAllocated())
            return 0;
        long newVersion = 0;
        try {
            if (!readOnly) {
                flushReserve();
                newVersion = env.commit();
            }
        } finally {
            end();
        }
        return newVersion;
    }

    public void abort() {
        if (isAllocated())
            try {
                if (!readOnly)
                    env.abort();
            } finally {
                end();
            }
    }

    @Override
    public void close() {
        abort();
    }

    private void end() {
        if (reserveDb != null)
            JNI.UNSAFE.freeMemory(reserveAddress);
        for (Cursor cursor : cursors)
            cursor.free();
        if (usage != null)
            env.release(usage);
        free();
    }

    MVMap<Item, byte[]> view(Database db) {
        if (!isAllocated() || !db.isAllocated())
            throw new LMDBException("Transaction or database no longer valid", LMDBException.EINVAL);
        flushReserve();
        if (!readOnly)
            return db.map;
        MVMap<Item, byte[]> view = views.get(db);
        if (view == null) {
            if (db.map.getCreateVersion() > version)
                throw new LMDBException("Database not in this snapshot", LMDBException.EINVAL);
            views.put(db, view = snapshot(db.map, version));
        }
        return view;
    }

    /**
     * The map as of a version: its last root labelled with that version or an earlier one. (MVMap.openVersion
     * takes the first root labelled with it or a later one, a later state when the map did not change in it.)
     */
    @SuppressWarnings("unchecked")
    static <K, V> MVMap<K, V> snapshot(MVMap<K, V> map, long version) {
        try {
            RootReference root = map.getRoot();
            while (root != null && root.version > version)
                root = (RootReference) PREVIOUS_ROOT.get(root);
            if (root == null)
                throw new LMDBException("Version no longer kept:" + version, LMDBException.EINVAL);
            return (MVMap<K, V>) OPEN_READ_ONLY.invoke(map, root.root, version);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    MVMap<Item, byte[]> writeMap(Database db) {
        if (readOnly)
            throw new LMDBException("Read-only transaction", LMDBException.EACCES);
        return view(db);
    }

    void reserve(Database db, byte[] key, long address, long size) {
        reserveDb = db;
        reserveKey = key;
        reserveAddress = address;
        reserveSize = size;
    }

    private void flushReserve() {
        if (reserveDb != null) {
            Database db = reserveDb;
            reserveDb = null;
            byte[] data = JNI.read(reserveAddress, reserveSize);
            JNI.UNSAFE.freeMemory(reserveAddress);
            Util.checkErrorCode(Cursor.put(this, db, reserveKey, data, 0, null));
        }
    }
}
