/*
 * Emulates an LMDB environment on one H2 MVStore, with a metadata map that records each database's
 * duplicate flag and comparators. A one-permit semaphore taken in createWriteTransaction and
 * released by commit or abort serialises writers. Commits and pinLastVersion push version-usage
 * counters onto per-version stacks that releaseVersion pops, and a read transaction of a given
 * version requires that version to have such a stack.
 */
package org.fusesource.lmdbjni;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

/**
 * Stands in for the project's LMDB fork (lmdbjni): an environment, one H2 MVStore file holding one map
 * per database. A transaction id is an MVStore version: commit() returns it and the committed state is
 * MVStore version id - 1. One write transaction at a time writes into the live maps, abort rolls the
 * store back; a second writer waits (in the same thread, where LMDB's writer lock would hang, it fails).
 * A read transaction reads the maps as of a committed version. A version pinned by a commit or by
 * init_tx_version stays readable until it is released.
 */
public class Env extends NativeObject implements AutoCloseable {
    private MVStore store;
    /** per map: dupsort (0/1), key comparator, value comparator; comparators are kept for copyCompact */
    private MVMap<String, int[]> dbi;
    private final Map<String, Database> dbs = new HashMap<>();
    private final Map<Long, Deque<MVStore.TxCounter>> pins = new HashMap<>();
    private final Semaphore writer = new Semaphore(1);
    private volatile Thread writerThread;
    private final Deque<Long> retired = new ArrayDeque<>();
    private boolean readOnly;
    private long maxDbs;
    private long mapSize;

    public Env() {
    }

    /**
     * Unlike LMDB's version call, this reports the H2 build rather than an LMDB version string.
     */
    public static String version() {
        return "LMDB stand-in on H2 MVStore " + org.h2.engine.Constants.VERSION_MAJOR + "."
                + org.h2.engine.Constants.VERSION_MINOR + "." + org.h2.engine.Constants.BUILD_ID;
    }

    public void setMaxDbs(long maxDbs) {
        this.maxDbs = maxDbs;
    }

    /**
     * The size is only stored and reported by info(). Unlike LMDB, which rejects writes past the
     * map size with MDB_MAP_FULL, this stub sets no limit on the store.
     */
    public void setMapSize(long mapSize) {
        this.mapSize = mapSize;
    }

    public void open(String path, int flags) {
        File file = (flags & Constants.NOSUBDIR) != 0 ? new File(path) : new File(path, "data.mdb");
        if (!file.getAbsoluteFile().getParentFile().isDirectory() || (!file.exists() && (flags & Constants.CREATE) == 0))
            throw new LMDBException("No such file or directory:" + file, LMDBException.ENOENT);
        readOnly = (flags & Constants.RDONLY) != 0;
        MVStore.Builder builder = new MVStore.Builder().fileName(file.getPath()).autoCommitDisabled().autoCommitBufferSize(0);
        store = (readOnly ? builder.readOnly() : builder).open();
        boolean fresh = !store.hasMap("dbi");
        dbi = store.openMap("dbi");
        if (fresh)
            store.commit();
    }

    public EnvInfo info() {
        return new EnvInfo(mapSize, store.getCurrentVersion());
    }

    public synchronized Stat stat() {
        long entries = 0;
        for (Database db : dbs.values())
            entries += db.map.sizeAsLong();
        return new Stat(entries, store.getFileStore().size() * store.getFileStore().getFillRate() / 100 / 4096);
    }

    /**
     * The force argument is ignored: this stub always syncs the store, whereas LMDB's sync takes
     * force into account.
     */
    public void sync(boolean force) {
        store.sync();
    }

    /**
     * Writes the last committed state to a new, compact store file.
     */
    public void copyCompact(String path) {
        MVStore target = new MVStore.Builder().fileName(path).autoCommitDisabled().autoCommitBufferSize(0).open();
        try (Transaction tx = createReadTransaction()) {
            synchronized (this) {
                for (String name : store.getMapNames()) {
                    int[] info = dbi.get(name);
                    MVMap<Object, Object> source = info == null ? store.openMap(name) : store.openMap(name, builder(info));
                    if (source.getCreateVersion() > tx.version)
                        continue;
                    MVMap<Object, Object> copy = info == null ? target.openMap(name) : target.openMap(name, builder(info));
                    for (Map.Entry<Object, Object> e : Transaction.snapshot(source, tx.version).entrySet())
                        copy.put(e.getKey(), e.getValue());
                }
            }
        }
        target.commit();
        target.close();
    }

    @Override
    public void close() {
        if (store != null) {
            synchronized (this) {
                for (Database db : dbs.values())
                    db.free();
                dbs.clear();
                pins.clear();
                retired.forEach(JNI.UNSAFE::freeMemory);
                retired.clear();
            }
            if (!readOnly)
                store.rollback();
            store.close();
            store = null;
            free();
        }
    }

    public Transaction createReadTransaction() {
        return createReadTransaction(0);
    }

    /**
     * @param version a pinned version, or 0 or less for the last committed one
     */
    public synchronized Transaction createReadTransaction(long version) {
        if (version > 0) {
            if (!pins.containsKey(version))
                throw new LMDBException("Version not pinned:" + version, LMDBException.EINVAL);
            return new Transaction(this, true, version - 1, null);
        }
        MVStore.TxCounter usage = store.registerVersionUsage();
        return new Transaction(this, true, store.getCurrentVersion() - 1, usage);
    }

    public Transaction createWriteTransaction() {
        if (readOnly)
            throw new LMDBException("Read-only environment", LMDBException.EACCES);
        if (writerThread == Thread.currentThread())
            throw new LMDBException("This thread has a write transaction open already", LMDBException.EDEADLK);
        writer.acquireUninterruptibly();
        writerThread = Thread.currentThread();
        return new Transaction(this, false, 0, null);
    }

    public Database openDatabase(String name, int flags) {
        try (Transaction tx = (flags & Constants.CREATE) != 0 ? createWriteTransaction() : createReadTransaction()) {
            Database db = openDatabase(tx, name, flags);
            tx.commit();
            return db;
        }
    }

    public synchronized Database openDatabase(Transaction tx, String name, int flags) {
        String mapName = name == null ? "main" : "db." + name;
        Database db = dbs.get(mapName);
        if (db == null || db.map.isClosed()) {
            int[] info = dbi.get(mapName);
            if (info == null && (flags & Constants.CREATE) == 0)
                throw new LMDBException("MDB_NOTFOUND: No such database:" + name, LMDBException.NOTFOUND);
            if (info == null && tx.isReadOnly())
                throw new LMDBException("Database creation needs a write transaction", LMDBException.EACCES);
            if (db == null && name != null && dbs.size() - (dbs.containsKey("main") ? 1 : 0) >= maxDbs)
                throw new LMDBException("MDB_DBS_FULL: Environment maxdbs limit reached", LMDBException.DBS_FULL);
            if (info == null)
                dbi.put(mapName, info = new int[] { (flags & Constants.DUPSORT) != 0 ? 1 : 0, 0, 0 });
            db = new Database(this, store.openMap(mapName, builder(info)));
            dbs.put(mapName, db);
        }
        if ((db.type.dup ? Constants.DUPSORT : 0) != (flags & Constants.DUPSORT))
            throw new LMDBException("MDB_INCOMPATIBLE: Database flags differ:" + name, LMDBException.INCOMPATIBLE);
        if (tx.isReadOnly() && db.map.getCreateVersion() > tx.version)
            throw new LMDBException("MDB_NOTFOUND: No such database in this snapshot:" + name, LMDBException.NOTFOUND);
        return db;
    }

    private static MVMap.Builder<Object, Object> builder(int[] info) {
        return new MVMap.Builder<Object, Object>().keyType(new Item.Type(info[0] != 0, info[1], info[2]));
    }

    synchronized void drop(Database db) {
        dbs.values().remove(db);
        store.removeMap(db.map);
        db.free();
    }

    /**
     * Commits the write transaction; returns the new version, pinned, or 0 if nothing changed.
     */
    synchronized long commit() {
        try {
            for (Map.Entry<String, Database> e : dbs.entrySet()) {
                Item.Type type = e.getValue().type;
                int[] info = dbi.get(e.getKey());
                if (info != null && (info[1] != type.keyCmp || info[2] != type.valCmp))
                    dbi.put(e.getKey(), new int[] { info[0], type.keyCmp, type.valCmp });
            }
            long last = store.getCurrentVersion();
            MVStore.TxCounter pin = store.registerVersionUsage();
            long version = store.commit();
            if (version == last) {
                store.deregisterVersionUsage(pin);
                return 0;
            }
            pins.computeIfAbsent(version, v -> new ArrayDeque<>()).push(pin);
            return version;
        } finally {
            releaseWriter();
        }
    }

    void abort() {
        try {
            if (store != null)
                store.rollback();
        } finally {
            releaseWriter();
        }
    }

    private void releaseWriter() {
        writerThread = null;
        writer.release();
    }

    /**
     * Frees a cursor buffer some cursor buffers later: a result stays readable a while after its cursor
     * moved on or closed, as LMDB's results do in its memory map.
     */
    synchronized void retire(long buffer) {
        retired.add(buffer);
        if (retired.size() > 256 || store == null)
            JNI.UNSAFE.freeMemory(retired.poll());
    }

    synchronized void release(MVStore.TxCounter usage) {
        if (store != null)
            store.deregisterVersionUsage(usage);
    }

    /**
     * init_tx_version: pins the last committed version and returns it.
     */
    synchronized long pinLastVersion() {
        MVStore.TxCounter pin = store.registerVersionUsage();
        long version = store.getCurrentVersion();
        pins.computeIfAbsent(version, v -> new ArrayDeque<>()).push(pin);
        return version;
    }

    /**
     * release_tx_version
     */
    synchronized int releaseVersion(long version) {
        Deque<MVStore.TxCounter> pinned = pins.get(version);
        if (pinned == null)
            return LMDBException.EINVAL;
        store.deregisterVersionUsage(pinned.pop());
        if (pinned.isEmpty())
            pins.remove(version);
        return 0;
    }
}
