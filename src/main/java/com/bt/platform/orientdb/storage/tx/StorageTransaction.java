/*
 * Holds the state of one storage transaction and drives its end. A thread-local makes it current
 * for its thread. Store transactions are kept per store environment and transactional store maps
 * by name. In snapshot mode, commit first calls prepare, which asks the write actor of each
 * changed store to merge its change map and waits. Commit then sends commit messages to those
 * actors together and commits other written store transactions on this thread. A runtime failure
 * marks the transaction failed and rolls it back; close releases the database connection and the
 * snapshot environment.
 */
package com.bt.platform.orientdb.storage.tx;

import akka.actor.ActorRef;
import akka.dispatch.Futures;
import akka.pattern.Patterns;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.Database;
import com.bt.platform.orientdb.storage.DatabaseDocumentTx;
import com.bt.platform.orientdb.storage.actor.StoreWriteActor;
import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.kvstore.KeyComparator;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTx;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKey;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityKeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.MultiEntityStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.exception.OStorageException;
import com.orientechnologies.orient.core.id.ORID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * A unit of work on the storage, bound to the thread that works on it.
 * In direct mode it writes straight into the stores under its own store transactions; otherwise it
 * keeps its changes in change maps of a pooled snapshot environment and reads the stores as they were
 * at its read version, until the store write actors merge and commit the changes.
 */
public final class StorageTransaction {

    private static Logger logger = Logger.getLogger(StorageTransaction.class);
    /**
     * Holds the transaction of the calling thread only; it stays set until clear is called.
     */
    private static final ThreadLocal<StorageTransaction> current = new ThreadLocal<>();

    private final TransactionId txId;
    private final boolean direct;
    private final DataGridStorage storage;
    private final UUID initiatorNode;
    private final long beginTime = System.currentTimeMillis();
    /**
     * A negative value means no version has been taken yet; getReadVersion fills it at first use.
     */
    private volatile int readVersion;
    private volatile ActorRef actorRef;
    private volatile boolean active = true;
    private volatile boolean failed;
    private volatile boolean prepared;
    private volatile boolean closed;
    /**
     * Set by commit; getDirtyStores returns it from then on instead of recomputing.
     */
    private volatile Set<KeyValueStoreEnv> dirtyStores;

    // Store transaction per store environment; the store write actors of several envs write here at once
    private final Map<KeyValueStoreEnv, KeyValueStoreTx> storeTxs = new ConcurrentHashMap<>();
    // Transactional view per store
    private final Map<String, TxKeyValueStoreMap> txStores = new ConcurrentHashMap<>();
    // Snapshot environment holding the change maps
    private KeyValueStoreEnv changeStoreEnv;
    private Database database;

    public static StorageTransaction current() {
        return current.get();
    }

    public static void setCurrent(StorageTransaction tx) {
        current.set(tx);
    }

    public static void clear() {
        current.remove();
    }

    public StorageTransaction(TransactionId txId, int readVersion, boolean direct, DataGridStorage storage,
            UUID initiatorNode) {
        this.txId = txId;
        this.readVersion = readVersion;
        this.direct = direct;
        this.storage = storage;
        this.initiatorNode = initiatorNode;
    }

    public TransactionId getTxId() {
        return txId;
    }

    public DataGridStorage getStorage() {
        return storage;
    }

    public UUID getInitiatorNode() {
        return initiatorNode;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public void setActorRef(ActorRef actorRef) {
        this.actorRef = actorRef;
    }

    public boolean isDirect() {
        return direct;
    }

    public boolean isActive() {
        return active;
    }

    public void failed() {
        failed = true;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * The commit version this transaction reads, taken at its first read.
     */
    public synchronized int getReadVersion() {
        // A negative version is replaced by the manager's current version; the method is
        // synchronized so that concurrent callers get the same one.
        if (readVersion < 0)
            readVersion = storage.getTM().getCurrentVersion();
        return readVersion;
    }

    public synchronized void releaseVersion() {
        // Only a positive version is given back to the manager, and -1 afterwards stops a second
        // release and makes a later getReadVersion take the current version again.
        if (readVersion > 0)
            storage.getTM().decrementVersionUsageCount(readVersion);
        readVersion = -1;
    }

    /**
     * A connection to the storage for this transaction, opened at first use and bound to the calling thread.
     */
    public Database getDatabase() {
        if (database == null) {
            // Opening a connection binds it to the thread as the current database, so the previous
            // one is saved and restored afterwards.
            ODatabaseDocumentInternal previous = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
            DatabaseDocumentTx db = new DatabaseDocumentTx(storage.getURL(), true);
            // trusted connection of the storage itself, as the server opens them
            db.setProperty(ODatabase.OPTIONS.SECURITY.toString(), Boolean.FALSE);
            db.open("admin", "");
            database = new Database<>(db);
            // If no database was current before, the new connection stays bound to the thread.
            if (previous != null)
                ODatabaseRecordThreadLocal.INSTANCE.set(previous);
        }
        return database;
    }

    public KeyValueStoreTx getKeyValueStoreTx(KeyValueStoreEnv env) {
        return storeTxs.get(env);
    }

    public void addKeyValueStoreTx(KeyValueStoreEnv env, KeyValueStoreTx tx) {
        storeTxs.put(env, tx);
    }

    public void removeKeyValueStoreTx(KeyValueStoreEnv env) {
        storeTxs.remove(env);
    }

    public <K, V> TxKeyValueStoreMap<K, V> getOrCreateTxStore(String name, ORID storeId, AbstractNavigableMap<K, V> map) {
        // One map per store name for the life of the transaction; a later call with the same name
        // ignores its storeId and map.
        return txStores.computeIfAbsent(name, n -> new TxKeyValueStoreMap<>(n, storeId, map, this));
    }

    /**
     * Main store environments this transaction changed.
     */
    public Set<KeyValueStoreEnv> getDirtyStores() {
        // Until commit fixes the set, it is recomputed on each call.
        if (dirtyStores != null)
            return dirtyStores;
        Set<KeyValueStoreEnv> envs = new HashSet<>();
        // Snapshot changes count through the main store of each map with a change map; direct
        // writes count through store transactions that are active and not read-only.
        for (TxKeyValueStoreMap txMap : changedStores())
            envs.add(txMap.getMainStore().getEnv());
        for (Map.Entry<KeyValueStoreEnv, KeyValueStoreTx> entry : storeTxs.entrySet())
            if (isWrite(entry.getValue()))
                envs.add(entry.getKey());
        return envs;
    }

    public boolean isReadOnly() {
        // Read-only means no change map and no written store transaction.
        return getDirtyStores().isEmpty();
    }

    /**
     * Change map of a transactional store: a multi-entity store in the snapshot environment with the
     * summary under index 0 and the changes, keyed as the main store, under index 1.
     */
    ChangeStoreMap createChangeMap(TxKeyValueStoreMap txMap) {
        // The snapshot environment is acquired at the first change map and is kept until close
        // releases it.
        if (changeStoreEnv == null)
            changeStoreEnv = storage.acquireSnapshotChangeStoreEnv();
        else
            changeStoreEnv.getTx().commit(true); // a new store opens in a write transaction of its own

        KeyValueStoreConfig mainConfig = txMap.getMainStore().getConfig();
        boolean dups = mainConfig.isAllowDuplicates();
        Serializer.EntrySerializer summaryEntry = new Serializer.EntrySerializer(Serializer.INT_SERIALIZER,
                KeyComparator.INT_CMP, Change.SUMMARY_SERIALIZER);

        KeyValueStoreConfig summaryConfig = new KeyValueStoreConfig();
        summaryConfig.setKeyType(Integer.class);
        summaryConfig.setKeyComparator(KeyComparator.INT_CMP);
        summaryConfig.setKeySerializer(Serializer.INT_SERIALIZER);

        KeyValueStoreConfig changeConfig = new KeyValueStoreConfig();
        // The change sub-store takes the main store's key type, comparator and serializer, so
        // change keys sort as they do in the main store.
        changeConfig.setKeyType(mainConfig.getKeyType());
        changeConfig.setKeyComparator(mainConfig.getKeyComparator());
        changeConfig.setKeySerializer(mainConfig.getKeySerializer());

        MultiEntityStoreConfig config = new MultiEntityStoreConfig();
        config.setName(txMap.getName());
        if (dups) {
            // each key holds its own summary (0) and its value changes (1), main value -> change
            Serializer.EntrySerializer changeEntry = new Serializer.EntrySerializer(mainConfig.getValSerializer(),
                    mainConfig.getValComparator(), Change.EMPTY_CHANGE_SERIALIZER);
            summaryConfig.setAllowDuplicates(true);
            summaryConfig.setValueType(Map.Entry.class);
            summaryConfig.setValSerializer(new MultiEntityKey.MultiEntityEntrySerializer<>(summaryEntry));
            summaryConfig.setValComparator(KeyComparator.MULTI_ENTITY_CMP);
            changeConfig.setAllowDuplicates(true);
            changeConfig.setValueType(Map.Entry.class);
            changeConfig.setValSerializer(new MultiEntityKey.MultiEntityEntrySerializer<>(summaryEntry, changeEntry));
            changeConfig.setValComparator(KeyComparator.MULTI_ENTITY_CMP);
            config.setAllowDuplicates(true);
            config.setValComparator(KeyComparator.MULTI_ENTITY_CMP);
        } else {
            summaryConfig.setValueType(Change.ChangeSummary.class);
            summaryConfig.setValSerializer(Change.SUMMARY_SERIALIZER);
            changeConfig.setValueType(Change.class);
            changeConfig.setValSerializer(new Change.ChangeSerializer(mainConfig.getValSerializer()));
        }
        // The summary config is added first and the change config second, matching indexes 0 and
        // 1.
        config.addSubConfig(summaryConfig);
        config.addSubConfig(changeConfig);

        MultiEntityKeyValueStore store = (MultiEntityKeyValueStore) changeStoreEnv.openStore(config);
        return new ChangeStoreMap(store, txMap.getStoreId(), this);
    }

    /**
     * Merges the change maps into their stores, each by the write actor of its store environment.
     * The store write transactions stay open until commit or rollback.
     */
    public void prepare() {
        // Runs at most once and never in direct mode, so commit may call it after an explicit
        // prepare.
        if (direct || prepared)
            return;
        List<TxKeyValueStoreMap> changed = changedStores();
        if (!changed.isEmpty()) {
            // The snapshot write transaction is committed first, so that the merges read the
            // changes.
            changeStoreEnv.getTx().commit(true);
            // one after another: the merges read the same snapshot environment
            for (TxKeyValueStoreMap txMap : changed)
                await(ask(txMap.getMainStore().getEnv(), new StoreWriteActor.MergeMessage(txMap)));
        }
        // Set even when nothing changed, so the check above skips later calls.
        prepared = true;
    }

    public void commit() {
        // A committed, rolled back or closed transaction does nothing here.
        if (!active)
            return;
        TransactionManager tm = storage.getTM();
        try {
            if (direct) {
                // The dirty set is fixed before any commit, because abortAll empties storeTxs
                // afterwards and recomputing would then miss the direct writes.
                dirtyStores = getDirtyStores();
                for (KeyValueStoreEnv env : dirtyStores)
                    tm.getStoreVersions(env);
                // store write transactions are bound to the thread that opened them: this one
                for (KeyValueStoreTx storeTx : storeTxs.values())
                    if (isWrite(storeTx))
                        storeTx.commit();
            } else {
                prepare();
                dirtyStores = getDirtyStores();
                // Environments with merged changes commit in their write actors, which hold the
                // write transaction of the merge; every other written environment commits on this
                // thread.
                Set<KeyValueStoreEnv> merged = new HashSet<>();
                for (TxKeyValueStoreMap txMap : changedStores())
                    merged.add(txMap.getMainStore().getEnv());
                List<Future<Object>> futures = new ArrayList<>();
                for (KeyValueStoreEnv env : merged) {
                    tm.getStoreVersions(env);
                    // The commits of the merged environments run at once and are awaited together
                    // after the local commits.
                    futures.add(ask(env, new StoreWriteActor.CommitMessage(storeTxs.get(env))));
                }
                for (Map.Entry<KeyValueStoreEnv, KeyValueStoreTx> entry : storeTxs.entrySet())
                    if (!merged.contains(entry.getKey()) && isWrite(entry.getValue())) {
                        tm.getStoreVersions(entry.getKey());
                        entry.getValue().commit();
                    }
                await(futures);
            }
            // abortAll then aborts any store transaction still active, e.g. a read transaction,
            // and empties storeTxs.
            active = false;
            abortAll();
        } catch (RuntimeException e) {
            // Any runtime failure rolls back and rethrows, and rollback also asks the write actors
            // to abort merged work.
            failed = true;
            rollback();
            throw e;
        }
    }

    public void rollback() {
        try {
            if (!direct) {
                // merged changes are in write transactions of the store write actors
                List<Future<Object>> futures = new ArrayList<>();
                // Only environments whose store transaction is still active and written are
                // aborted by their actor; removing them first keeps abortAll from aborting them
                // again on this thread.
                for (TxKeyValueStoreMap txMap : changedStores()) {
                    KeyValueStoreEnv env = txMap.getMainStore().getEnv();
                    KeyValueStoreTx storeTx = storeTxs.get(env);
                    if (storeTx != null && isWrite(storeTx)) {
                        storeTxs.remove(env);
                        futures.add(ask(env, new StoreWriteActor.AbortMessage(storeTx)));
                    }
                }
                // If an abort fails, the finally block still ends the transaction and clears its
                // state before the exception propagates.
                await(futures);
            }
        } finally {
            active = false;
            abortAll();
            // Clearing txStores drops the change maps, so changedStores is empty afterwards.
            txStores.clear();
        }
    }

    public void close() {
        // close runs once; it aborts any store transaction still active and drops the
        // transactional maps.
        if (closed)
            return;
        closed = true;
        active = false;
        abortAll();
        txStores.clear();
        if (database != null) {
            ODatabaseDocumentInternal previous = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
            database.close();
            // The previous database is restored unless it is the connection just closed.
            if (previous != null && previous != database.getUnderlying())
                ODatabaseRecordThreadLocal.INSTANCE.set(previous);
            database = null;
        }
        if (changeStoreEnv != null) {
            // The snapshot environment is handed back to the storage, so the next change map
            // acquires a new one.
            storage.releaseSnapshotChangeStore(changeStoreEnv);
            changeStoreEnv = null;
        }
    }

    private List<TxKeyValueStoreMap> changedStores() {
        List<TxKeyValueStoreMap> changed = new ArrayList<>();
        for (TxKeyValueStoreMap txMap : txStores.values())
            if (txMap.getChangeMap() != null)
                changed.add(txMap);
        return changed;
    }

    private static boolean isWrite(KeyValueStoreTx storeTx) {
        // A store transaction counts as written only while it is active and not read-only.
        return storeTx.isActive() && !storeTx.isReadOnly();
    }

    private void abortAll() {
        for (KeyValueStoreTx storeTx : storeTxs.values())
            if (storeTx.isActive())
                storeTx.abort();
        storeTxs.clear();
    }

    private Future<Object> ask(KeyValueStoreEnv env, StoreWriteActor.Message message) {
        // The reply future fails if the actor does not answer within the manager's transaction
        // timeout.
        return Patterns.ask(env.getWriteActor(), message, storage.getTM().getTransactionTimeout());
    }

    private void await(Future<Object> future) {
        List<Future<Object>> futures = new ArrayList<>();
        futures.add(future);
        await(futures);
    }

    private void await(List<Future<Object>> futures) {
        Iterable<Object> responses;
        try {
            // The replies are combined into one future and waited for without a limit; the ask
            // timeout bounds each reply.
            Future<Iterable<Object>> all = Futures.sequence(futures, storage.getTM().getCommitExecutionContext());
            responses = Await.result(all, Duration.Inf());
        } catch (Exception e) {
            // A timeout or a failed future marks the transaction failed and is rethrown as an
            // OStorageException.
            failed = true;
            throw new OStorageException("Store write of transaction " + txId + " failed", e);
        }
        for (Object response : responses) {
            ResponseMessage res = (ResponseMessage) response;
            // An unsuccessful reply carries its Throwable as the result; the first one in sequence
            // order fails the whole call.
            if (!res.isSuccess()) {
                failed = true;
                throw new OStorageException("Store write of transaction " + txId + " failed",
                        (Throwable) res.getResult());
            }
        }
    }

    @Override
    public String toString() {
        // readVersion is read directly, so a version not yet taken prints as it stands rather than
        // being fetched.
        return "StorageTransaction[" + txId + (direct ? " direct" : " snapshot") + " readVersion:" + readVersion + "]";
    }
}
