/*
 * Coordinates storage transactions and the multi-version snapshots that readers use. init loads
 * the last transaction id and commit version from a TransactionStore, then creates the commit,
 * sync and monitor actors and a daemon cleaner thread, so it must run before any other method.
 * Each incoming message goes through getTransactionActor, which either starts a transaction with
 * its own actor or finds a registered one; complete unregisters and closes it. updateVersion
 * publishes a new commit version for a transaction's dirty stores, getCurrentVersion and
 * decrementVersionUsageCount pin and unpin a version for reading, and the cleaner drops the oldest
 * versions once no reader holds them.
 */
package com.bt.platform.orientdb.storage.tx;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.actor.CommitActor;
import com.bt.platform.orientdb.storage.actor.SyncActor;
import com.bt.platform.orientdb.storage.actor.TransactionActor;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.message.RollbackMessage;
import com.bt.platform.orientdb.storage.message.TxMessage;
import com.bt.platform.orientdb.storage.tx.log.Log;
import com.bt.platform.utils.logger.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import scala.concurrent.ExecutionContext;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public final class TransactionManager {

    private static Logger logger = Logger.getLogger(TransactionManager.class);

    // Constants
    private static final long DEFAULT_TX_TIMEOUT = 300 * 1000; // 300 seconds
    private static final long DEFAULT_SYNC_TIMEOUT = 60 * 1000; // 60 seconds
    private static final long DEFAULT_TX_MONITOR_TIMEOUT = 1000; // 1 second
    private static final int DEFAULT_TX_SYNC_BACKLOG = 500; // 500 transactions

    // Transaction objects
    private Map<TransactionId, StorageTransaction> transactions = new ConcurrentHashMap<>();

    // Storage
    private DataGridStorage storage;

    // Transaction Store
    private TransactionStore store;

    // Transaction sequence state
    // Current Transaction Id
    private AtomicInteger lastTxId;
    // Current commit version
    private volatile int currCommitVersion;

    // Store versions
    private Map<KeyValueStoreEnv, StoreVersions> storeVersions = new ConcurrentHashMap<>();
    // Version usage
    private ConcurrentHashMap<Integer, VersionEntry> readVersions = new ConcurrentHashMap<>();
    /**
     * FIFO of published commit versions, oldest first; the cleaner only ever inspects its head.
     */
    private BlockingQueue<Integer> orderedVersions = new LinkedBlockingQueue<>();

    private final Lock lock = new ReentrantLock();
    final Condition notEmpty = lock.newCondition();

    // Configuration
    private long txTimeout = DEFAULT_TX_TIMEOUT;
    private long syncTimeout = DEFAULT_SYNC_TIMEOUT;
    private long txMonitorTimeout = DEFAULT_TX_MONITOR_TIMEOUT;
    private int maxTxSyncBacklog = DEFAULT_TX_SYNC_BACKLOG;
    /**
     * Field initializers run in textual order, so these durations capture the defaults at
     * construction: 300000 ms, 60000 ms and 1000 ms.
     */
    private final FiniteDuration txDuration = Duration.create(txTimeout, TimeUnit.MILLISECONDS);
    private final FiniteDuration syncDuration = Duration.create(syncTimeout, TimeUnit.MILLISECONDS);
    private final FiniteDuration txMonitorDuration = Duration.create(txMonitorTimeout, TimeUnit.MILLISECONDS);

    // Actors
    private ActorRef commitActor;
    private ActorRef syncActor;
    private ActorRef txMonitorActor;

    // Executors
    private ExecutionContext commitFutureExecutionContext;

    // Concurrency
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock r = rwLock.readLock();
    private final Lock w = rwLock.writeLock();

    // Transaction log
    private Log log;

    /**
     * Volatile so the cleaner thread sees shutdown; setting it only ends the cleaner loop and does
     * not stop any actor.
     */
    private volatile boolean stopped;

    public TransactionManager() {
    }

    public void init(DataGridStorage storage) {
        // Set
        this.storage = storage;

        // Store Environment
        KeyValueStoreEnv storeEnv = storage.getTxKeyValueStoreEnv();

        // Initialize Transaction Store
        store = new TransactionStore(storeEnv);

        // Current commit version
        currCommitVersion = store.getCurrentCommitVersion();
        // Ids and versions resume from the persisted values, so a stored last id of 41 makes the
        // next begin use branch 42.
        lastTxId = new AtomicInteger(store.getLastTxId());

        // Recover if was dirty
        if (store.isDirty()) {
            // Recover all transactions
            recover();
        }

        // Commit and Sync actors
        Props commitProps = Props.create(CommitActor.class, storage);
        // Actor names are fixed, so a second init on the same actor system would reuse names that
        // Akka rejects while the first actors live.
        commitActor = storage.getActorSystem().actorOf(commitProps, "CommitActor");
        Props syncProps = Props.create(SyncActor.class, storage, syncDuration, maxTxSyncBacklog);
        syncActor = storage.getActorSystem().actorOf(syncProps, "SyncActor");

        // Transaction monitor actor
        Props txMonitorProps = Props.create(TransactionMonitorActor.class,
                storage, txMonitorDuration);
        txMonitorActor = storage.getActorSystem().actorOf(txMonitorProps, "TxMonitorActor");

        // Dispatcher configured under this name; handed out by getCommitExecutionContext.
        commitFutureExecutionContext = storage.getActorSystem().dispatchers().lookup("commit-dispatcher");

        // Start version cleanup thread
        startVersionCleanup();
    }

    public StorageTransaction begin() {
        // Starts a snapshot transaction with no initiator node.
        return begin(true, null);
    }

    /**
     * Ids are TransactionId(0, branchId) with a strictly increasing branch, and the snapshot flag
     * is passed inverted; the transaction is not registered here, only getTransactionActor
     * registers it.
     */
    public StorageTransaction begin(boolean createSnapshot, UUID initiatorNode) {

        // Get transaction id
        int branchId = lastTxId.incrementAndGet();
        // Transaction handle
        TransactionId txId = new TransactionId(0, branchId);
        // Build transaction
        final StorageTransaction tx = new StorageTransaction(txId, -1, !createSnapshot, storage, initiatorNode);
        if (logger.isTraceEnabled())
            logger.trace("Begin transaction:" + txId + " snapshot:" + createSnapshot);
        return tx;
    }

    public ActorRef getTransactionActor(TxMessage message) {
        TransactionId txId = message.getTxId();
        ActorRef txActorRef = null;
        // A null or transient id means this message starts a new transaction; a commit message
        // starts one without a snapshot.
        if (txId == null || txId.isTransient()) {
            // Start Transaction
            UUID initiatorNode = message.getSession().getTaskNodeId();
            StorageTransaction tx = begin(!message.isCommit(), initiatorNode);
            message.setTxId(tx.getTxId());
            Props txProps = Props.create(TransactionActor.class,
                    storage, tx, message.isCommit()).withDispatcher("tx-dispatcher");
            // Naming the actor after the new id keeps actor names unique per transaction.
            txActorRef = storage.getActorSystem()
                    .actorOf(txProps, "TxActor_" + tx.getTxId());
            tx.setActorRef(txActorRef);
            // Only non-commit transactions are registered, so a transaction started by a commit
            // message is never found by later messages or by monitorTransactions.
            if (!message.isCommit())
                transactions.put(tx.getTxId(), tx);
            if (logger.isTraceEnabled())
                logger.trace("Created Transaction:" + tx);
        } else {
            // Later messages must carry an id registered earlier; a completed or commit-only
            // transaction makes this throw.
            StorageTransaction tx = transactions.get(txId);
            if (tx == null) {
                logger.error("Transaction not active:" + txId);
                throw new RuntimeException("Transaction not active:" + txId);
            } else {
                txActorRef = tx.getActorRef();
            }
        }
        return txActorRef;
    }

    /**
     * Sent without a sender, and unlike monitorTransactions this does not set a tx id on the
     * message.
     */
    public void rollbackTransaction(ActorRef txActor, String msg) {
        // Build rollback message
        RollbackMessage rollbackMessage = new RollbackMessage(msg);
        // Tell commit to rollback
        txActor.tell(rollbackMessage, null);
    }

    public ActorRef getCommitActor() {
        return commitActor;
    }

    public ActorRef getSyncActor() {
        return syncActor;
    }

    public ExecutionContext getCommitExecutionContext() {
        return commitFutureExecutionContext;
    }

    public void shutdown() {
        stopped = true;
    }

    public FiniteDuration getTransactionDuration() {
        return txDuration;
    }

    public long getTransactionTimeout() {
        return txTimeout;
    }

    /**
     * The transaction is unregistered first so the monitor stops seeing it, its pinned version is
     * released next, and it is closed last.
     */
    public void complete(StorageTransaction tx) {
        // Complete
        transactions.remove(tx.getTxId());
        // Remove version
        tx.releaseVersion();
        // Closes transaction after removing all state
        tx.close();
    }

    public Log getTransactionLog() {
        return log;
    }

    private void recover() {
    }

    /**
     * Example: with currCommitVersion 7 and dirty stores A and B, both StoreVersions map 8 to each
     * store's current store version, readVersions gets an entry 8 listing A and B,
     * currCommitVersion becomes 8 and 8 is queued. A null or empty set changes nothing.
     */
    public void updateVersion(StorageTransaction tx) {
        Set<KeyValueStoreEnv> storeEnvs = tx.getDirtyStores();
        // Increment versions if has some stores
        if (storeEnvs != null && storeEnvs.size() > 0) {
            // The write lock excludes getCurrentVersion, so no reader can pin 8 before its entry
            // is in readVersions.
            w.lock();
            // Next commit version
            int newCommitVersion = currCommitVersion + 1;
            // Set each store
            for (KeyValueStoreEnv storeEnv : storeEnvs) {
                // Version
                StoreVersions vers = getStoreVersions(storeEnv);
                vers.addVersion(newCommitVersion, storeEnv.getStoreVersion());
            }
            readVersions.put(newCommitVersion, new VersionEntry(storeEnvs));
            // Increment currCommitVersion
            currCommitVersion = newCommitVersion;
            // Order versions
            orderedVersions.add(newCommitVersion);
            w.unlock();
        }
    }

    /**
     * Lock-free lookup first; the synchronized recheck ensures only one StoreVersions instance is
     * ever created per store environment.
     */
    public StoreVersions getStoreVersions(KeyValueStoreEnv storeEnv) {
        StoreVersions vers = storeVersions.get(storeEnv);
        if (vers == null) {
            synchronized (storeVersions) {
                vers = storeVersions.get(storeEnv);
                if (vers == null) {
                    vers = new StoreVersions(storeEnv);
                    storeVersions.put(storeEnv, vers);
                }
            }
        }
        return vers;
    }

    /**
     * Returns the current commit version and raises its read count; the read lock lets readers run
     * together but never during updateVersion. Version 0 means nothing committed and is not
     * counted.
     */
    int getCurrentVersion() {
        // Read current
        r.lock();
        int readVersion = currCommitVersion;
        // Read version entry increment usage
        if (readVersion > 0) {
            readVersions.compute(readVersion, (k, v) -> {
                if (v == null) // the stored commit version of a restart: no commit made its entry
                    v = new VersionEntry(null);
                v.readReferenceCount++;
                return v;
            });
        }
        r.unlock();
        return readVersion;
    }

    /**
     * Counterpart of getCurrentVersion: each pinned version must be released once, otherwise the
     * cleaner keeps waiting on it; 0 is ignored to match.
     */
    void decrementVersionUsageCount(int version) {
        if (version > 0) {
            readVersions.compute(version, (k, v) -> {
                v.readReferenceCount--;
                return v;
            });
        }
    }

    /**
     * Daemon so it does not keep the JVM alive; an exception escaping releaseVersions ends the
     * thread without logging.
     */
    private void startVersionCleanup() {
        // Version cleaner thread
        Thread cleaner = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    releaseVersions();
                } catch (Exception e) {
                }
            }
        });
        cleaner.setDaemon(true);
        cleaner.start();
    }

    /**
     * The newest version is never removed, because size must exceed one, and removal is strictly
     * oldest first, so one busy head holds back every later version. Example: queue [5,6,7] with 5
     * unused removes 5 from its stores; if 6 still has two readers, the loop retries every 100 ms
     * until both release.
     */
    void releaseVersions() throws InterruptedException {
        while (!stopped) {
            // If exists second one after first which is active (usage > 0)
            if (orderedVersions.size() > 1) {
                // Gets version and version control
                Integer version = orderedVersions.peek();
                VersionEntry versionEntry = readVersions.get(version);
                // Check if has usage or if can remove entry
                if (versionEntry.readReferenceCount != 0
                        || readVersions.compute(version, (k, v) -> {
                            // Removes the entry only if its count is zero at that instant,
                            // atomically with any concurrent compute on the same key; a non-null
                            // result means it is still in use.
                            return v.readReferenceCount == 0 ? null : v;
                        }) != null) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {
                    }
                    continue;
                }
                // Only this thread removes from the queue, so the polled value is the version
                // peeked above.
                orderedVersions.poll();
                // Removed reading version, now clean store versions
                if (versionEntry.modifiedStores != null) {
                    Iterator<KeyValueStoreEnv> stores = versionEntry.modifiedStores.iterator();
                    while (stores.hasNext()) {
                        KeyValueStoreEnv store = stores.next();
                        StoreVersions ver = storeVersions.get(store);
                        ver.removeVersion(version);
                    }
                }
                // Repeat all
            } else {
                // Sleep before retry
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only registered transactions are scanned. A departed initiator node forces a rollback
     * whatever the age; otherwise a transaction older than txTimeout (300000 ms since begin) is
     * rolled back.
     */
    void monitorTransactions() {
        long currTime = System.currentTimeMillis();
        Set<Entry<TransactionId, StorageTransaction>> txEntries = transactions.entrySet();
        for (Entry<TransactionId, StorageTransaction> txEntry : txEntries) {
            StorageTransaction tx = txEntry.getValue();
            UUID clientNode = tx.getInitiatorNode();
            // Check if initiator node gone
            if (!storage.getClusterNodeEventHandler().isNodeActive(clientNode)) {
                String msg = "Tx initiator node gone:" + clientNode + " for tx:" + tx;
                RollbackMessage rollbackMsg = new RollbackMessage(msg);
                rollbackMsg.setTxId(tx.getTxId());
                // Rollback is only a message; the entry stays until complete removes it, so a
                // later pass before that sends another rollback.
                tx.getActorRef().tell(rollbackMsg, null);
                logger.error(msg);
            } else
                // Timeout
                if ((currTime - tx.getBeginTime()) > txTimeout) {
                    String msg = "Tx timedout:" + tx;
                    RollbackMessage rollbackMsg = new RollbackMessage(msg);
                    rollbackMsg.setTxId(tx.getTxId());
                    tx.getActorRef().tell(rollbackMsg, null);
                    logger.error(msg);
                }
        }
    }

    /**
     * Read-usage record for one commit version; the count is changed inside
     * ConcurrentHashMap.compute and is volatile so the cleaner's plain read sees the latest value.
     */
    static final class VersionEntry {
        volatile int readReferenceCount;
        Set<KeyValueStoreEnv> modifiedStores;

        VersionEntry(Set<KeyValueStoreEnv> modifiedStores) {
            this.modifiedStores = modifiedStores;
        }
    }
}
