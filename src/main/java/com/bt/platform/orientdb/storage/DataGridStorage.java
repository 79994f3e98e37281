/*
 * Implements an OrientDB storage whose clusters are key/value cluster stores
 * (KeyValueClusterStore) rather than paginated disk clusters. Record, cluster and query calls
 * lazily attach a StorageTransaction to the calling thread through the TransactionManager and run
 * against it. Commit and rollback run locally for direct or read-only transactions; otherwise they
 * ask a commit actor and block on the reply. Opening or creating first runs openPreStorage, which
 * starts the actor system, transaction store, snapshot pool and, outside direct mode, the Ignite
 * grid; clusters are loaded only after that. The clusters list, indexed by cluster id, and
 * clusterMap, keyed by lower-cased name, hold the same instances and are updated together by
 * registerCluster, dropCluster and the open failure path.
 */
package com.bt.platform.orientdb.storage;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;

import com.bt.platform.orientdb.query.gremlin.GremlinExecutorFactory;
import com.bt.platform.orientdb.query.gremlin.structure.SchemaManager;
import com.bt.platform.orientdb.storage.actor.CommitActor;
import com.bt.platform.orientdb.storage.actor.StoreWriteActor;
import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.collection.BigNavigableMap;
import com.bt.platform.orientdb.storage.grid.ServerClusterGridManager;
import com.bt.platform.orientdb.storage.index.BTreeIndexEngine;
import com.bt.platform.orientdb.storage.index.BTreeIndexFactory;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreFactory;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreTxScope;
import com.bt.platform.orientdb.storage.kvstore.lmdb.LMDBKeyValueStoreEnv;
import com.bt.platform.orientdb.storage.message.Message.ResponseMessage;
import com.bt.platform.orientdb.storage.record.KeyValueClusterStore;
import com.bt.platform.orientdb.storage.record.Record;
import com.bt.platform.orientdb.storage.tx.KeyValueStorageTxScope;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.bt.platform.orientdb.storage.tx.TransactionManager;
import com.bt.platform.utils.logger.Logger;
import com.bt.platform.utils.pool.ObjectPool;
import com.orientechnologies.common.exception.OException;
import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.common.util.OCommonConst;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.command.OCommandExecutor;
import com.orientechnologies.orient.core.command.OCommandManager;
import com.orientechnologies.orient.core.command.OCommandRequestText;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.config.OStorageClusterConfiguration;
import com.orientechnologies.orient.core.config.OStorageConfiguration;
import com.orientechnologies.orient.core.config.OStoragePaginatedClusterConfiguration;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseListener;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.OCurrentStorageComponentsFactory;
import com.orientechnologies.orient.core.db.record.ORecordOperation;
import com.orientechnologies.orient.core.exception.OCommandExecutionException;
import com.orientechnologies.orient.core.exception.OConfigurationException;
import com.orientechnologies.orient.core.exception.ORecordNotFoundException;
import com.orientechnologies.orient.core.exception.OStorageException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.index.OIndexes;
import com.orientechnologies.orient.core.index.hashindex.local.cache.OReadCache;
import com.orientechnologies.orient.core.metadata.OMetadata;
import com.orientechnologies.orient.core.metadata.OMetadataDefault;
import com.orientechnologies.orient.core.metadata.OMetadataInternal;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.security.OToken;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.record.impl.ODocumentInternal;
import com.orientechnologies.orient.core.storage.OCluster;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.ORecordMetadata;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.storage.impl.local.paginated.OLocalPaginatedStorage;
import com.orientechnologies.orient.core.storage.impl.local.paginated.OOfflineCluster;
import com.orientechnologies.orient.core.storage.impl.local.paginated.ORecordSerializationContext;
import com.orientechnologies.orient.core.storage.impl.local.paginated.atomicoperations.OAtomicOperationsManager;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.tx.OTransactionAbstract;
import com.orientechnologies.orient.core.tx.OTxListener;
import com.orientechnologies.orient.core.version.ORecordVersion;
import com.orientechnologies.orient.core.version.OVersionFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite.Ignite;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Reuses the paginated storage's configuration, status and lifecycle hooks. Cluster storage,
 * atomic operations and transactions are replaced with key/value stores and StorageTransaction
 * handling.
 */
public final class DataGridStorage extends OLocalPaginatedStorage implements Storage {

  /**
   * Shared by every instance; used for the info, error and trace output of opens, closes, failures
   * and transaction steps.
   */
  private static Logger logger = Logger.getLogger(DataGridStorage.class);

  static {
    // Runs once per class load, before any instance exists, so the default "lmdb" store type can
    // be resolved by KeyValueStoreFactory in the constructor and in every env created later.
    KeyValueStoreFactory.addStoreType("lmdb", LMDBKeyValueStoreEnv.class);
    // Registers the B-tree index factory with OrientDB's index registry so index creation can find
    // its engine.
    OIndexes.registerFactory(new BTreeIndexFactory());
  }

  /**
   * Store type used when the constructor's configs map is null or has no "kvstore" entry.
   */
  private static final String DEFAULT_STORE_TYPE = "lmdb";
  private static final String STORE_ROOT = "store";
  private static final String TX_STORE_NAME = "tx";
  private static final String SNAPSHOT_CHANGE_NAME = "snapshot";
  /**
   * Number of snapshot change environments the SnapshotStorePool is built with.
   */
  private static final int DEFAULT_SNAPSHOT_POOL_SIZE = 50;

  /**
   * Lower-cased cluster name to cluster instance; it holds the same objects as the clusters list,
   * without null slots.
   */
  private final ConcurrentMap<String, OCluster> clusterMap = new ConcurrentHashMap<>();
  /**
   * Slot index equals cluster id. Null slots mark ids that were dropped, failed to load or were
   * padded by setCluster, and doAddCluster reuses the first such slot.
   */
  private CopyOnWriteArrayList<OCluster> clusters = new CopyOnWriteArrayList<OCluster>();
  /**
   * Stays -1 until addDefaultClusters, open or create assigns it; getClusterById maps
   * ORID.CLUSTER_ID_INVALID to this id.
   */
  private volatile int defaultClusterId = -1;
  /**
   * Built in open and create right after initWalAndDiskCache; the atomic operation hooks below are
   * no-ops, so this manager is only handed out by getter.
   */
  private volatile OAtomicOperationsManager atomicOperationsManager;

  /**
   * Null in direct mode, because openPreStorage then skips grid setup.
   */
  private ServerClusterGridManager gridMgr;

  private ActorSystem actorSystem;
  private ExecutionContext ec;
  private String storeType;
  private String storeRootPath;
  private String txStoreRootPath;
  /**
   * Opened in openPreStorage under store/tx, synced by synch and closed only by a forced doClose.
   */
  private KeyValueStoreEnv txStoreEnv; //Current active transaction store

  private DatabaseDocumentTx defaultDB;
  private TransactionManager tm; //Transaction Manager

  /**
   * True while create runs, so getDefaultDB does not try to open a database over a half-built
   * storage.
   */
  private boolean isNew;

  private SnapshotStorePool snapshotStorePool;
  private StorageNodeEventHandler nodeEventHandler;

  /**
   * Read once in the constructor; when true, no grid or node event handler is started and
   * beginTransaction never requests snapshots.
   */
  private boolean directMode = false;


  /**
   * Only sets up paths and flags; the actor system, transaction store and clusters are built later
   * by open or create. For example, a storage path "/db/x" yields storeRootPath "/db/x/store" and
   * txStoreRootPath "/db/x/store/tx".
   */
  public DataGridStorage (String name, String filePath, Map<String, String> configs, String mode, int id, OReadCache readCache) throws IOException {
    super(name, filePath, mode, id, readCache);

    // A null configs map and a map without "kvstore" both fall back to the default store type.
    storeType = (configs != null) ? configs.getOrDefault("kvstore", DEFAULT_STORE_TYPE) : DEFAULT_STORE_TYPE;

    storeRootPath = getStoragePath() + "/" + STORE_ROOT;
    // Throws RuntimeException if the directory is missing and mkdirs fails, so construction aborts
    // before the transaction store path is derived.
    createDirIfNotExists(storeRootPath);

    txStoreRootPath = storeRootPath + "/" + TX_STORE_NAME;
    createDirIfNotExists(txStoreRootPath);

    String directModeVal = System.getProperty("directMode");
    // Only the exact, case-sensitive value "true" enables direct mode; "TRUE" or "1" leave it off.
    directMode = (directModeVal != null && directModeVal.equals("true"));

    if (directMode) {
      logger.warn("****Datagrid storage in DIRECT MODE****Enable for fast single threaded bulk loading");
    }
  }

  public String getMode() {
    return mode;
  }

  /**
   * The paginated storage's create, close and delete hooks are replaced with empty bodies; delete
   * still calls postDeleteSteps.
   */
  @Override
  protected void postCreateSteps() {
    //NOP
  }

  @Override
  protected void preCloseSteps() throws IOException {
    //NOP
  }

  @Override
  protected void postDeleteSteps() {
    //NOP
  }

  /**
   * Steps run in a fixed order: runtime and transaction setup, existence check, configuration
   * load, components factory, WAL and cache, atomic manager, then clusters. Any failure rolls back
   * the thread's storage transaction, leaves status CLOSED and rethrows as RuntimeException.
   */
  public void open(String iUserName, String iUserPassword, final Map<String, Object> iProperties) {

    // A second open on an already open instance returns at once without reloading configuration or
    // clusters.
    if (status == STATUS.OPEN)
      // ALREADY OPENED: THIS IS THE CASE WHEN A STORAGE INSTANCE IS REUSED
      return;

    if (logger.isInfoEnabled()) {
      logger.info("Opening DataGrid storage " + getName() + "...");
    }

    try {
      // Runs before the existence check, so the actor system, transaction store and grid are
      // started even when the storage turns out not to exist; the catch below then rolls back the
      // transaction begun there.
      openPreStorage(false);
      if (!exists())
        throw new OStorageException("Cannot open the storage '" + name + "' because it does not exist in path: "
            + url);

      configuration.load();

      componentsFactory = new OCurrentStorageComponentsFactory(configuration);

      preOpenSteps();

      initWalAndDiskCache();

      atomicOperationsManager = new OAtomicOperationsManager(this);

      // The four default clusters are registered first; when the loop meets their configs,
      // createClusterFromConfig finds them in clusterMap, reconfigures them and returns -1.
      addDefaultClusters();
      for (int i = 0; i < configuration.clusters.size(); i++) {
        final OStorageClusterConfiguration clusterConfig = configuration.clusters.get(i);
        // A null config entry leaves a null slot at that index so later cluster ids stay aligned
        // with configuration positions.
        if (clusterConfig != null) {
          final int pos = createClusterFromConfig(clusterConfig);
          try {
            // -1 means the cluster was already registered, so slot i, the config's own index, is
            // opened; otherwise the newly registered slot pos is opened.
            if (pos == -1)
              clusters.get(i).open();
            else {
              // The default cluster id is updated only when the default cluster's config produced
              // a new registration here.
              if (clusterConfig.getName().equals(CLUSTER_DEFAULT_NAME))
                defaultClusterId = pos;
              clusters.get(pos).open();
            }
          } catch (FileNotFoundException e) {
            // A missing cluster file does not abort the open: the cluster is logged and excluded,
            // and the remaining configs are still loaded.
            OLogManager
                .instance()
                .warn(this,
                    "Error on loading cluster '" + clusters.get(i).getName() + "' (" + i
                        + "): file not found. It will be excluded from current database '" + getName() + "'.");

            // Removing from both clusterMap and the slot keeps the two structures consistent for
            // name and id lookups.
            clusterMap.remove(clusters.get(i).getName().toLowerCase());
            setCluster(i, null);
          }
        } else
          setCluster(i, null);
      }

      if (configuration != null)
        configuration.synch();


      // Set only after every cluster has been loaded, so checkOpeness rejects calls made while
      // open is still running.
      status = STATUS.OPEN;

      if (logger.isInfoEnabled()) {
        logger.info("DataGrid storage " + getName() + " opened");
      }

    } catch (Exception e) {
      logger.error("Failed to open DataGrid storage:", e);
      // Passing true rolls back, and thereby clears, the storage transaction that openPreStorage
      // attached to this thread.
      markTransactionFailed(true);
      status = STATUS.CLOSED;
      throw new RuntimeException("Failed to open DataGrid storage:", e);
    }
  }

  @Override
  public void open(OToken iToken, Map<String, Object> iProperties) {
    // Token opens pass an empty password; the open path above does not check credentials.
    open(iToken.getUserName(), "", iProperties);
  }

  /**
   * Fails unless status is CLOSED and no store exists yet. Clusters are added in a fixed order so
   * that, on a fresh instance, they receive ids 0 to 3.
   */
  @Override
  public void create(Map<String, Object> iProperties) {
    try {
      // Blocks getDefaultDB until creation finishes.
      isNew = true;
      openPreStorage(true);

      if (status != STATUS.CLOSED)
        throw new OStorageException("Cannot create new storage '" + name + "' because it is not closed");

      if (exists())
        throw new OStorageException("Cannot create new storage '" + name + "' because it already exists");

      // Stores the global compression method in the context configuration only when the context
      // has no value for it yet, so an explicit setting survives.
      if (!configuration.getContextConfiguration().getContextKeys().contains(OGlobalConfiguration.STORAGE_COMPRESSION_METHOD.getKey()))
        configuration.getContextConfiguration().setValue(OGlobalConfiguration.STORAGE_COMPRESSION_METHOD,
            OGlobalConfiguration.STORAGE_COMPRESSION_METHOD.getValue());

      componentsFactory = new OCurrentStorageComponentsFactory(configuration);

      initWalAndDiskCache();

      atomicOperationsManager = new OAtomicOperationsManager(this);

      preCreateSteps();

      // Set before any cluster is added because doAddCluster reaches code that calls checkOpeness.
      status = STATUS.OPEN;

      // With an empty clusters list this cluster gets id 0, and it must exist before
      // configuration.create writes the configuration record into it.
      doAddCluster(OMetadataDefault.CLUSTER_INTERNAL_NAME, false, null);
      configuration.create();
      // createRecord gave OrientDB's shared CONFIG_RID this cluster's first position (1): keep it #0:0
      OStorageConfiguration.CONFIG_RID.clusterPosition = 0;
      // Index cluster gets id 1, the manual index cluster id 2 and the default cluster id 3, each
      // from the next free slot.
      doAddCluster(OMetadataDefault.CLUSTER_INDEX_NAME, false, null);
      doAddCluster(OMetadataDefault.CLUSTER_MANUAL_INDEX_NAME, false, null);
      defaultClusterId = doAddCluster(CLUSTER_DEFAULT_NAME, false, null);

      // addCluster marks the storage dirty around cluster creation, but this path adds clusters
      // directly, so the flag is cleared explicitly.
      clearStorageDirty();

      if (configuration != null)
        configuration.synch();

      postCreateSteps();

      // Cleared only on success; if creation throws, isNew stays true, and getDefaultDB on this
      // instance keeps returning null.
      isNew = false;
      if (logger.isInfoEnabled()) {
        logger.info("DataGrid storage " + getName() + " created and opened");
      }

    } catch (Exception e) {
      logger.error("Failed to create DataGrid storage:", e);
      markTransactionFailed(true);
      status = STATUS.CLOSED;
      throw new RuntimeException("Failed to create DataGrid storage:", e);
    }
  }

  @Override
  public boolean exists() {
    // Existence means a file or directory for the internal cluster under store/data, not the
    // OrientDB configuration file.
    return new File(getStoreRootPath() + "/data/" + OMetadataDefault.CLUSTER_INTERNAL_NAME).exists();
  }

  public TransactionManager getTM() {
    return tm;
  }

  public StorageNodeEventHandler getClusterNodeEventHandler () {
    return nodeEventHandler;
  }

  /**
   * Shared by open and create; the create flag does not change what runs. It attaches a
   * non-snapshot storage transaction to the calling thread before cluster loading, so every later
   * step of open or create runs inside it.
   */
  private void openPreStorage(boolean create) {
    String orientdbHome = Orient.getHomePath();
    if (orientdbHome == null) {
      // The Akka and Ignite config files are read from ORIENTDB_HOME/config, so a missing home
      // path fails before anything is started.
      throw new OStorageException("ORIENTDB_HOME env not defined");
    }

    String akkaConfigFileName = orientdbHome + "/config/akka-application.conf";
    File akkaConfigFile = new File(akkaConfigFileName);

    // Values from akka-application.conf take precedence; the application's default config is only
    // a fallback, and ConfigFactory.load resolves substitutions across the merged tree.
    Config mergedConfig = ConfigFactory.load(ConfigFactory.parseFile(akkaConfigFile).withFallback(ConfigFactory.load()));

    actorSystem = ActorSystem.create("DataGridStorage", mergedConfig);
    // The actor system's default dispatcher, handed out by getExecutionContext.
    ec = actorSystem.dispatcher();

    // The transaction store must exist before tm.init, which receives this storage.
    openTxKeyValueStoreEnv(txStoreRootPath);
    tm = new TransactionManager();
    tm.init(this);

    // The pool uses storeType and txStoreRootPath, which the constructor has already set.
    snapshotStorePool = new SnapshotStorePool(DEFAULT_SNAPSHOT_POOL_SIZE);

    // No snapshot is requested, so later calls on this thread that ask for a snapshot reuse this
    // transaction instead of starting one.
    beginTransaction();

    if (!directMode) {
      String gridConfigFile = orientdbHome + "/config/" + "ignite.xml";

      gridMgr = new ServerClusterGridManager();
      // Ignite is configured from ORIENTDB_HOME/config/ignite.xml and joined under this storage's
      // name.
      gridMgr.init(gridConfigFile, name, false, null);

      nodeEventHandler = new StorageNodeEventHandler(this);
      // The handler receives only the grid event types it lists in monitoredEventTypes.
      gridMgr.registerEventHandler(nodeEventHandler, StorageNodeEventHandler.monitoredEventTypes);
    }
  }

  /**
   * Lazily opens and caches one database on this storage's URL with fixed credentials. It returns
   * null while isNew is set or the storage is not OPEN, and keeps returning the cached instance
   * afterwards.
   */
  public ODatabaseDocumentInternal getDefaultDB() {
    if (defaultDB == null && !isNew && status == STATUS.OPEN) {
      defaultDB = new DatabaseDocumentTx(getURL());
      defaultDB.open("admin", "admin");
    }

    return defaultDB;
  }

  /**
   * Writes content into the rid's cluster and stores the assigned position back into rid before
   * the callback and result. Errors mark the thread transaction failed without rolling back, and
   * are rethrown as OStorageException.
   */
  @Override
  public OStorageOperationResult<OPhysicalPosition> createRecord(ORecordId rid, byte[] content, ORecordVersion recordVersion, byte recordType, final int mode, final ORecordCallback<Long> callback) {
    checkOpeness();
    // Starts a snapshot transaction only if this thread has none; otherwise the thread's existing
    // transaction is reused with whatever snapshot mode it began with.
    beginTransaction(true);
    prepareTransaction();

    try {
      // A version with counter 0 is bumped in place to 1; a counter of -1 marks an unset version,
      // which is replaced by a fresh one from OVersionFactory.
      if (recordVersion.getCounter() > -1) {
        recordVersion.increment();
      } else {
        recordVersion = OVersionFactory.instance().createVersion();
      }

      // ORID.CLUSTER_ID_INVALID resolves to the default cluster here, but rid keeps its original
      // clusterId; only its clusterPosition is set below.
      OCluster cluster = getClusterById(rid.clusterId);
      OPhysicalPosition ppos = cluster.createRecord(content, recordVersion, recordType);

      rid.clusterPosition = ppos.clusterPosition;
      if (callback != null) {
        callback.call(rid, ppos.clusterPosition);
      }
      return new OStorageOperationResult<OPhysicalPosition>(ppos);

    } catch (Exception e) {
      markTransactionFailed();
      logger.error("Failed to create record:" + rid, e);
      throw new OStorageException("Failed to create record:" + rid, e);
    }
  }

  /**
   * The version is incremented in place and the store written only when updateContent is true;
   * otherwise nothing is written and the caller's version object is returned unchanged.
   */
  @Override
  public OStorageOperationResult<ORecordVersion> updateRecord(final ORecordId rid, final boolean updateContent, final byte[] content, ORecordVersion version, final byte recordType, final int mode, ORecordCallback<ORecordVersion> callback) {

    checkOpeness();

    beginTransaction(true);
    prepareTransaction();

    try {
      OCluster store = getClusterById(rid.clusterId);
      if (updateContent) {
        // For example, version 3 becomes 4 before the write, and that same object is what the
        // callback and the result receive.
        version.increment();

        store.updateRecord(rid.clusterPosition, content, version, recordType);
      }

      if (callback != null) {
        callback.call(rid, version);
      }

      return new OStorageOperationResult<ORecordVersion>(version);
    } catch (Exception e) {
      markTransactionFailed();
      logger.error("Failed to update record:" + rid, e);
      throw new OStorageException("Failed to update record:" + rid, e);
    }
  }

  /**
   * The result is the cluster store's own delete outcome; a missing cluster slot throws and is
   * wrapped as OStorageException after marking the transaction failed.
   */
  @Override
  public OStorageOperationResult<Boolean> deleteRecord(final ORecordId rid, final ORecordVersion version, final int mode, ORecordCallback<Boolean> callback) {
    checkOpeness();

    beginTransaction(true);
    prepareTransaction();

    try {
      OCluster cluster = getClusterById(rid.clusterId);

      return new OStorageOperationResult<Boolean>(cluster.deleteRecord(rid.clusterPosition));
    } catch (Exception e) {
      markTransactionFailed();
      logger.error("Failed to delete record:" + rid, e);
      throw new OStorageException("Failed to delete record:" + rid, e);
    }
  }

  /**
   * Follows the same path as deleteRecord but returns the plain boolean.
   */
  @Override
  public boolean cleanOutRecord(final ORecordId rid, final ORecordVersion recordVersion, final int iMode, final ORecordCallback<Boolean> callback) {
    checkOpeness();

    beginTransaction(true);
    prepareTransaction();

    try {
      OCluster cluster = getClusterById(rid.clusterId);

      return cluster.deleteRecord(rid.clusterPosition);
    } catch (Exception e) {
      markTransactionFailed();
      logger.error("Failed to delete record:" + rid, e);
      throw new OStorageException("Failed to delete record:" + rid, e);
    }
  }

  /**
   * Hiding is implemented as a full delete with no expected version.
   */
  public OStorageOperationResult<Boolean> hideRecord(final ORecordId recordId, final int mode, final ORecordCallback<Boolean> callback) {
    return deleteRecord(recordId, null, mode, callback);
  }

  /**
   * Reads the raw record from the thread's current transaction, starting a snapshot transaction
   * first if none is attached.
   */
  @Override
  public OStorageOperationResult<ORawBuffer> readRecord(final ORecordId iRid, String iFetchPlan, final boolean iIgnoreCache, final ORecordCallback<ORawBuffer> iCallback) {
    checkOpeness();

    beginTransaction(true);
    // This check is outside the try, so a non-persistent rid throws IllegalArgumentException
    // without marking the transaction failed.
    if (!iRid.isPersistent())
      throw new IllegalArgumentException("Cannot read record " + iRid + " since the position is invalid in database '" + name + '\'');

    try {
      OCluster store = getClusterById(iRid.clusterId);

      return new OStorageOperationResult<ORawBuffer>(store.readRecord(iRid.clusterPosition));
    } catch (Exception e) {
      markTransactionFailed();
      logger.error("Failed to read record:" + iRid, e);
      throw new OStorageException("Failed to read record:" + iRid, e);
    }
  }

  public OStorageOperationResult<ORawBuffer> readRecordIfVersionIsNotLatest(final ORecordId rid, final String fetchPlan, final boolean ignoreCache, final ORecordVersion recordVersion) throws ORecordNotFoundException {
    return readRecord(rid, fetchPlan, ignoreCache, null);
  }

  /**
   * Reads each rid in list order into the same index of the result array; an empty list yields an
   * empty array, and any single failure aborts the whole batch.
   */
  @Override
  public OStorageOperationResult<ORawBuffer[]> readBulk(List<ORID> rids) {
    checkOpeness();

    beginTransaction(true);
    ORawBuffer[] rawBufs = new ORawBuffer[rids.size()];

    try {
      for (int i = 0; i < rids.size(); i++) {
        ORID rid = rids.get(i);

        // Each rid may name a different cluster; ORID.CLUSTER_ID_INVALID falls back to the default
        // cluster.
        KeyValueClusterStore store = getClusterById(rid.getClusterId());
        rawBufs[i] = store.readRecord(rid.getClusterPosition());
      }

      return new OStorageOperationResult<ORawBuffer[]>(rawBufs);
    } catch (Exception e) {
      markTransactionFailed();
      logger.error("Failed to batch read", e);
      throw new OStorageException("Failed to batch read", e);
    }
  }

  /**
   * Returns the cluster's transactional record map; a null slot raises IllegalArgumentException
   * from getClusterById.
   */
  public NavigableMap<Long, Record> getRecordStore(int clusterId) {
    return getClusterById(clusterId).getTxMap();
  }

  /**
   * The new cluster takes the first null slot, or the next index when there is none; the storage
   * is flagged dirty while it is created.
   */
  @Override
  public int addCluster(final String clusterName, final boolean forceListBased, final Object... parameters) {

    try {
      checkOpeness();
      beginTransaction(true);
      prepareTransaction();

      makeStorageDirty();
      int clusterId = doAddCluster(clusterName, true, parameters);
      clearStorageDirty();

      return clusterId;
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to addCluster:" + clusterName, e);
    }
  }

  /**
   * Places the cluster at exactly requestedId. For example, with 4 slots and requestedId 10,
   * setCluster pads slots 4 to 9 with null and stores the cluster at 10.
   */
  public int addCluster(final String clusterName, int requestedId, final boolean forceListBased, final Object... parameters) {

    try {
      checkOpeness();
      beginTransaction(true);
      prepareTransaction();

      // Zero passes; only negative ids are rejected.
      if (requestedId < 0) {
        throw new OConfigurationException("Cluster id must be positive!");
      }

      // Ids at or beyond the list size are free, and so are null slots below it.
      if ((requestedId < clusters.size()) && (clusters.get(requestedId) != null)) {
        throw new OConfigurationException("Requested cluster ID [" + requestedId + "] is occupied by cluster with name [" + clusters.get(requestedId).getName() + "]");
      }

      makeStorageDirty();
      int clusterId = addClusterInternal(clusterName, requestedId, true, parameters);
      clearStorageDirty();

      return clusterId;
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to addCluster:" + clusterName, e);
    }
  }

  /**
   * Returns false for an empty slot and true after removal. The slot is nulled, not removed, so
   * the ids of the other clusters do not shift.
   */
  @Override
  public boolean dropCluster(final int clusterId, final boolean iTruncate) {

    try {
      checkOpeness();
      beginTransaction(true);
      prepareTransaction();

      // Out-of-range ids throw IllegalArgumentException, which the catch below wraps in
      // OStorageException after marking the transaction failed.
      if (clusterId < 0 || clusterId >= clusters.size()) {
        throw new IllegalArgumentException("Cluster id '" + clusterId
            + "' is outside the of range of configured clusters (0-" + (clusters.size() - 1) + ") in database '"
            + name + "'");
      }
      final OCluster cluster = clusters.get(clusterId);
      if (cluster == null) {
        return false;
      }
      // The cluster's data is deleted before any bookkeeping changes, so a failure here leaves the
      // cluster still registered.
      cluster.delete();
      makeStorageDirty();

      clusterMap.remove(cluster.getName().toLowerCase());
      clusters.set(clusterId, null);

      // The configuration drops the same id and is synced, so a reopen does not load the cluster
      // again.
      configuration.dropCluster(clusterId);
      configuration.synch();
      clearStorageDirty();

      return true;
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to dropCluster:" + clusterId, e);
    }
  }

  /**
   * Empty slots are skipped silently; an id beyond the list throws from the list lookup and is
   * wrapped as OStorageException.
   */
  @Override
  public OStorageOperationResult<Boolean> truncateCluster(final int[] clusterIds) {
    try {
      checkOpeness();
      beginTransaction(true);
      prepareTransaction();

      for (int i = 0; i < clusterIds.length; i++) {
        OCluster store = clusters.get(clusterIds[i]);
        if (store != null) {
          store.truncate();
        }
      }

      return new OStorageOperationResult<Boolean>(true);
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to truncate clusters", e);
    }
  }

  /**
   * Executor lookup, context and progress listener setup, and parsing all happen before
   * executeCommand checks idempotency and openness.
   */
  @Override
  public Object command(OCommandRequestText iCommand) {
    final OCommandExecutor executor = OCommandManager.instance().getExecutor(iCommand);

    executor.setContext(iCommand.getContext());
    executor.setProgressListener(iCommand.getProgressListener());

    // COMMAND PARSING
    executor.parse(iCommand);
    return executeCommand(iCommand, executor);
  }

  public Object executeCommand(OCommandRequestText iCommand, final OCommandExecutor executor) {
    // Rejects a request that asks for idempotent execution when the parsed executor is not
    // idempotent; this happens before the openness check.
    if (iCommand.isIdempotent() && !executor.isIdempotent()) {
      throw new OCommandExecutionException("Cannot execute non idempotent command");
    }

    checkOpeness();

    beginTransaction(true);

    try {
      // Before and after listeners come from the calling thread's current database, not from this
      // storage.
      ODatabaseDocumentInternal db = ODatabaseRecordThreadLocal.INSTANCE.get();
      Iterable<ODatabaseListener> listeners = db.getListeners();

      for (ODatabaseListener oDatabaseListener : listeners) {
        oDatabaseListener.onBeforeCommand(iCommand, executor);
      }

      // A throw here skips the after listeners; the catch below, which handles any Throwable
      // including Errors, marks the transaction failed and rethrows as OCommandExecutionException.
      final Object result = executor.execute(iCommand.getParameters());

      for (ODatabaseListener oDatabaseListener : listeners) {
        oDatabaseListener.onAfterCommand(iCommand, executor, result);
      }

      return result;
    } catch (Throwable e) {
      markTransactionFailed();
      logger.error("Failed to execute command: " + iCommand, e);
      throw new OCommandExecutionException("Failed to execute command: " + iCommand,
          e);
    }
  }

  /**
   * Returns null when the id is past the configuration list or its entry is null.
   */
  private String getClusterName(int clusterId) {
    List<OStorageClusterConfiguration> clusterConfigs = configuration.clusters;
    if (clusterId < clusterConfigs.size()) {
      OStorageClusterConfiguration clusterConfig = clusterConfigs.get(clusterId);
      if (clusterConfig != null) {
        return clusterConfig.getName();
      }
    }

    return null;
  }

  /**
   * Builds, configures and opens a cluster store for the given id and name; any failure becomes a
   * RuntimeException naming the cluster.
   */
  private KeyValueClusterStore createClusterStore(final int clusterId, final String clusterName) {
    if (logger.isInfoEnabled()) {
      logger.info("Opening store for cluster:" + clusterName + ":" + clusterId);
    }

    KeyValueClusterStore clusterStore = new KeyValueClusterStore(this);
    try {
      clusterStore.configure(this, clusterId, clusterName);
      clusterStore.open();

      return clusterStore;
    } catch (Exception e) {
      throw new RuntimeException("Unable to open cluster store:" + clusterName);
    }
  }

  @Override
  public long count(int iClusterId) {
    return count(iClusterId, false);
  }

  /**
   * Returns the cluster's entry count. The countTombstones flag does not affect the count, and any
   * failure, including an empty slot, yields 0 rather than an exception.
   */
  public long count(int iClusterId, boolean countTombstones) {
    checkOpeness();
    beginTransaction(true);

    try {
      OCluster cluster = getClusterById(iClusterId);
      if (cluster == null)
        return 0;

      return cluster.getEntries();
    } catch (Exception e) {
      return 0L;
    }
  }

  @Override
  public long count(int[] iClusterIds) {
    return count(iClusterIds, false);
  }

  /**
   * Sums entries over the given ids, skipping negative ids. An empty slot is not caught here:
   * getClusterById throws IllegalArgumentException, which propagates.
   */
  public long count(int[] iClusterIds, boolean countTombstones) {
    checkOpeness();
    beginTransaction(true);

    long tot = 0;
    for (int iClusterId : iClusterIds) {
      if (iClusterId > -1) {
        OCluster cluster = getClusterById(iClusterId);
        if (cluster != null) {
          tot += cluster.getEntries();
        }
      }
    }

    return tot;
  }

  /**
   * Returns the rid's stored version, or null when the position is absent or reading it raises
   * IOException, which is only logged.
   */
  @Override
  public ORecordMetadata getRecordMetadata(ORID rid) {
    // A new rid has no persistent position, so it is rejected before openness is checked or a
    // transaction is begun.
    if (rid.isNew()) {
      throw new OStorageException("Passed record with id " + rid + " is new and can not be stored.");
    }

    checkOpeness();

    beginTransaction(true);

    OCluster cluster = getClusterById(rid.getClusterId());
    try {
      final OPhysicalPosition ppos = cluster.getPhysicalPosition(new OPhysicalPosition(rid.getClusterPosition()));
      if (ppos == null)
        return null;

      return new ORecordMetadata(rid, ppos.recordVersion);
    } catch (IOException ioe) {
      OLogManager.instance().error(this, "Retrieval of record  '" + rid + "' cause: " + ioe.getMessage(), ioe);
    }

    return null;
  }

  /**
   * Counts named clusters in clusterMap, so null slots are excluded; with 5 slots and one dropped
   * this returns 4.
   */
  @Override
  public int getClusters() {
    return clusterMap.size();
  }

  /**
   * Returns a copy of the lower-cased names, so later cluster changes do not affect it.
   */
  @Override
  public Set<String> getClusterNames() {
    checkOpeness();

    return new HashSet<String>(clusterMap.keySet());
  }

  /**
   * Resolves ORID.CLUSTER_ID_INVALID to the default cluster. An id beyond the list throws
   * IndexOutOfBoundsException, an empty slot IllegalArgumentException, and a slot holding an
   * OOfflineCluster fails the cast with ClassCastException.
   */
  @Override
  public KeyValueClusterStore getClusterById(int iClusterId) {
    if (iClusterId == ORID.CLUSTER_ID_INVALID)
    // GET THE DEFAULT CLUSTER
    {
      iClusterId = defaultClusterId;
    }

    final OCluster cluster = clusters.get(iClusterId);

    if (cluster == null) {
      throw new IllegalArgumentException("Cluster " + iClusterId + " is null");
    }

    return (KeyValueClusterStore)cluster;
  }


  /**
   * Returns a new set of every non-null cluster slot.
   */
  @Override
  public Set<OCluster> getClusterInstances() {
    final Set<OCluster> result = new HashSet<OCluster>();

    // ADD ALL THE CLUSTERS
    for (OCluster c : clusters)
      if (c != null)
        result.add(c);

    return result;
  }

  /**
   * Sums getRecordsSize over the non-null clusters; an IOException from any of them aborts the sum
   * with OStorageException.
   */
  public long getSize() {
    checkOpeness();
    beginTransaction(true);

    try {
      long size = 0;
      for (OCluster c : clusters) {
        if (c != null)
          size += c.getRecordsSize();
      }

      return size;

    } catch (IOException ioe) {
      throw new OStorageException("Can not calculate records size");
    }
  }

  @Override
  public int getDefaultClusterId() {
    return defaultClusterId;
  }

  @Override
  public void setDefaultClusterId(final int defaultClusterId) {
    this.defaultClusterId = defaultClusterId;
  }

  /**
   * A name starting with a digit is parsed as an id without checking that the cluster exists, so
   * "3" yields 3 and "3a" throws NumberFormatException. Other names are looked up lower-cased, and
   * unknown names yield -1.
   */
  @Override
  public int getClusterIdByName(final String clusterName) {
    checkOpeness();

    if (clusterName == null)
      throw new IllegalArgumentException("Cluster name is null");

    if (clusterName.length() == 0)
      throw new IllegalArgumentException("Cluster name is empty");

    // FIND THE CLUSTER ID
    if (Character.isDigit(clusterName.charAt(0)))
      return Integer.parseInt(clusterName);

    final OCluster segment = clusterMap.get(clusterName.toLowerCase());
    if (segment != null) {
      return segment.getId();
    }

    return -1;
  }

  /**
   * Returns null both for ids outside the list and for empty slots.
   */
  public String getPhysicalClusterNameById(final int iClusterId) {
    checkOpeness();

    if (iClusterId >= 0 && iClusterId < clusters.size())
      return clusters.get(iClusterId) != null ? clusters.get(iClusterId).getName() : null;
    return null;
  }

  /**
   * Lookup is case-insensitive because names are stored lower-cased; an unknown name throws
   * IllegalArgumentException.
   */
  @Override
  public OCluster getClusterByName(final String clusterName) {
    final OCluster cluster = clusterMap.get(clusterName.toLowerCase());
    if (cluster == null)
      throw new IllegalArgumentException("Cluster " + clusterName + " does not exist in database '" + name + "'");

    return cluster;
  }

  /**
   * Returns the cluster's first and last positions. -1 yields a pair of invalid positions and an
   * empty slot yields an empty array; an id beyond the list throws inside the try and is wrapped.
   */
  @Override
  public long[] getClusterDataRange(final int currentClusterId) {
    try {
      checkOpeness();
      beginTransaction(true);

      if (currentClusterId == -1)
        return new long[]{ORID.CLUSTER_POS_INVALID, ORID.CLUSTER_POS_INVALID};

      checkOpeness();
      return clusters.get(currentClusterId) != null ? new long[]{clusters.get(currentClusterId).getFirstPosition(),
          clusters.get(currentClusterId).getLastPosition()} : OCommonConst.EMPTY_LONG_ARRAY;
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to getClusterDataRange", e);
    }
  }

  /**
   * Delegates the position search to the cluster store inside the thread's snapshot transaction;
   * any failure marks the transaction failed and is wrapped in OStorageException.
   */
  @Override
  public OPhysicalPosition[] higherPhysicalPositions(int clusterId, OPhysicalPosition physicalPosition) {
    try {
      checkOpeness();
      beginTransaction(true);

      return getClusterById(clusterId).higherPositions(physicalPosition);
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to higherPhysicalPositions", e);
    }
  }

  /**
   * Same pattern as higherPhysicalPositions, using the store's lowerPositions search.
   */
  public OPhysicalPosition[] lowerPhysicalPositions(int clusterId, OPhysicalPosition physicalPosition) {
    try {
      checkOpeness();
      beginTransaction(true);

      return getClusterById(clusterId).lowerPositions(physicalPosition);
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to lowerPhysicalPositions", e);
    }
  }

  /**
   * Same pattern as higherPhysicalPositions, using the store's ceilingPositions search.
   */
  @Override
  public OPhysicalPosition[] ceilingPhysicalPositions(int clusterId, OPhysicalPosition physicalPosition) {
    try {
      checkOpeness();
      beginTransaction(true);

      return getClusterById(clusterId).ceilingPositions(physicalPosition);
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to ceilingPhysicalPositions", e);
    }
  }

  /**
   * Same pattern as higherPhysicalPositions, using the store's floorPositions search.
   */
  public OPhysicalPosition[] floorPhysicalPositions(int clusterId, OPhysicalPosition physicalPosition) {
    try {
      checkOpeness();
      beginTransaction(true);

      return getClusterById(clusterId).floorPositions(physicalPosition);
    } catch (Exception e) {
      markTransactionFailed();
      throw new OStorageException("Failed to floorPhysicalPositions", e);
    }
  }

  @Override
  public String getType() {
    return DataGridStorageEngine.NAME;
  }

  /**
   * The URL is the engine name, a colon and the storage url; getDefaultDB opens its database with
   * this string.
   */
  @Override
  public String getURL() {
    return getType() + ":" + url;
  }

  public String getStoreRootPath() {
    return storeRootPath;
  }

  public ActorSystem getActorSystem() {
    return actorSystem;
  }

  public ExecutionContext getExecutionContext() {
    return ec;
  }


  /**
   * In direct mode gridMgr is never created, so this call throws NullPointerException there.
   */
  public Ignite getCacheFactory() {
    return gridMgr.grid();
  }

  public KeyValueStoreEnv getTxKeyValueStoreEnv() {
    return txStoreEnv;
  }

  /**
   * Each acquired environment must be handed back through releaseSnapshotChangeStore, which drops
   * its contents for reuse.
   */
  public KeyValueStoreEnv acquireSnapshotChangeStoreEnv() {
    return snapshotStorePool.acquire();
  }

  public void releaseSnapshotChangeStore(KeyValueStoreEnv changeStoreEnv) {
    snapshotStorePool.release(changeStoreEnv);
  }

  /**
   * Creates and initializes a new environment on every call and attaches a StoreWriteActor named
   * "StoreWriter_" plus envName, running on "storewriter-dispatcher". Akka actor names must be
   * unique among siblings, so a second call with the same envName while the first actor is alive
   * fails.
   */
  public KeyValueStoreEnv getKeyValueStoreEnv(String envName, String path) {
    KeyValueStoreEnv storeEnv = KeyValueStoreFactory.createKeyValueStoreEnv(storeType);
    // Compaction on open is enabled only when the system property dg.compactStoreOnOpen is exactly
    // "true".
    String val = System.getProperty("dg.compactStoreOnOpen");
    boolean compact = (val != null && val.equals("true"));

    storeEnv.init(envName, path, false, false, compact, new KeyValueStorageTxScope());

    // The actor receives this storage and the environment as constructor arguments.
    Props props = Props.create(StoreWriteActor.class, this, storeEnv).withDispatcher("storewriter-dispatcher");
    ActorRef writeActor = actorSystem.actorOf(props, "StoreWriter_" + envName);

    // The environment keeps its writer actor so that the drop, close and delete methods below can
    // stop it.
    storeEnv.setWriteActor(writeActor);

    return storeEnv;
  }

  /**
   * Stops the writer actor first, then drops the environment's data; the environment is not
   * closed.
   */
  public void dropKeyValueStoreEnv(KeyValueStoreEnv env) {
    actorSystem.stop(env.getWriteActor());
    env.drop();
  }

  /**
   * Does nothing for an environment that is already closed, so calling it twice is harmless.
   */
  public void closeKeyValueStoreEnv(KeyValueStoreEnv env) {
    if (env.isOpen()) {
      actorSystem.stop(env.getWriteActor());
      env.close();
    }
  }

  /**
   * Stops the writer, drops the data and then closes with true, which dropKeyValueStoreEnv does
   * not do.
   */
  public void deleteKeyValueStoreEnv(KeyValueStoreEnv env) {
    actorSystem.stop(env.getWriteActor());
    env.drop();
    env.close(true);
  }

  /**
   * Unlike getKeyValueStoreEnv, no writer actor is attached to the transaction store environment.
   */
  private void openTxKeyValueStoreEnv(String txStoreRootPath) {
    txStoreEnv = KeyValueStoreFactory.createKeyValueStoreEnv(storeType);
    txStoreEnv.init(TX_STORE_NAME, txStoreRootPath, new KeyValueStorageTxScope());
  }

  /**
   * Creates the full directory chain if it is missing; a failed mkdirs throws RuntimeException.
   */
  private void createDirIfNotExists(String pathName) {
    File f = new File(pathName);
    if (!f.exists()) {
      if (!f.mkdirs()) {
        throw new RuntimeException("Unable to create directory:" + pathName);
      }
    }
  }

  /**
   * Returns null when the thread has no database or it is closed; exceptions from getMetadata are
   * printed and also yield null.
   */
  private OMetadata getMetadata() {
    ODatabaseDocumentInternal databaseRecord = ODatabaseRecordThreadLocal.INSTANCE.get();
    OMetadata metadata = null;
    try {
      if (databaseRecord != null && !databaseRecord.isClosed()) {
        metadata = databaseRecord.getMetadata();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return metadata;
  }

  /**
   * Routes by the id's cluster id. For #2:7, cluster 7's store is asked for the id; any other
   * cluster id is resolved by BTreeIndexEngine.
   */
  public KeyValueStore getKeyValueStore(ORID storeId) {
    if (storeId.getClusterId() == 2) {
      return getClusterById((int) storeId.getClusterPosition()).getStore(storeId);
    } else {
      return BTreeIndexEngine.getStore(storeId);
    }
  }

  /**
   * Syncs configuration, clears the dirty flag, forces the transaction store to disk, then syncs
   * each cluster in slot order. The first failing cluster stops the loop, and its error is wrapped
   * twice, naming the cluster and then the storage.
   */
  @Override
  public void synch() {
    try {
      if (configuration != null) {
        configuration.synch();
      }

      // The dirty flag is cleared before the store and cluster syncs, so it is already clear if
      // one of them fails.
      clearStorageDirty();

      txStoreEnv.sync(true);
      clusters.forEach(v -> {
        try {
          if (v != null) {
            v.synch();
          }
        } catch (Exception e) {
          throw new OStorageException("Error on synch cluster '" + v.getName() + "'", e);
        }
      });
    } catch (Exception e) {
      logger.fatal("Error on synch storage '" + name + "'", e);
      throw new OStorageException("Error on synch storage '" + name + "'", e);
    }
  }

  /**
   * Force-closes before unregistering; an unregister failure is only logged, while a failure
   * during close is wrapped as OStorageException.
   */
  public void delete() {
    try {
      doClose(true, true);

      // REMOVE THE STORAGE FROM THE ENGINES TO AVOID A NEW OPEN CALL ...
      try {
        Orient.instance().unregisterStorage(this);
      } catch (Exception e) {
        OLogManager.instance().error(this, "Cannot unregister storage", e);
      }

      postDeleteSteps();

    } catch (Exception e) {
      throw new OStorageException("Cannot delete database '" + name + "'.", e);
    }
  }

  /**
   * Only OPEN passes; CLOSING and CLOSED both throw, so calls made during doClose are rejected.
   */
  protected final void checkOpeness() {
    if (status != STATUS.OPEN)
    // THE STORAGE IS NOT OPEN: THROW AN EXCEPTION
    {
      throw new OStorageException("Storage " + name + " is not opened.");
    }
  }

  private final void markTransactionFailed() {
    markTransactionFailed(false);
  }

  /**
   * Does nothing when no storage transaction is attached. With rollback set, the transaction is
   * rolled back and cleared from the thread; without it, the failed mark stays until doClose rolls
   * it back.
   */
  private final void markTransactionFailed(boolean rollback) {
    StorageTransaction tx = StorageTransaction.current();
    if (tx != null) {
      tx.failed();
      if (rollback) {
        rollbackTransaction();
      }
    }
  }

  /**
   * Starts a transaction only when the thread has none. The createSnapshot flag of the first call
   * on a thread therefore decides the mode for all later calls until commit or rollback clears it.
   */
  private void beginTransaction(boolean createSnapshot) {
    StorageTransaction tx = StorageTransaction.current();
    if (tx == null) {
      if (directMode) {
        //in direct mode storage loading is single threaded any exclusive reservations
        //are honored so the need for visibilty/consistency is not needed
        createSnapshot = false;
      }
      // The transaction is stored as the thread's current one, so it must be ended with
      // commitTransaction or rollbackTransaction on the same thread.
      tx = tm.begin(createSnapshot, null);
      StorageTransaction.setCurrent(tx);
    }
  }

  private void beginTransaction() {
    beginTransaction(false);
  }

  /**
   * Sends a prepare message to the commit actor only for an active direct transaction, and blocks
   * the caller until the reply arrives.
   */
  private void prepareTransaction(StorageTransaction tx) {
    if (tx.isDirect() && tx.isActive()) {
      try {
        ActorRef commitActor = tm.getCommitActor();
        CommitActor.PrepareTxMessage prepMsg = new CommitActor.PrepareTxMessage(tx, false);
        // The ask times out after 60000 ms; Await with an infinite duration then rethrows that
        // timeout, so the wait is bounded by the ask.
        Future<Object> resultFuture = Patterns.ask(commitActor, prepMsg, 60000);
        checkResponse(Await.result(resultFuture, Duration.Inf()));
      } catch (Exception e) {
        logger.error("Prepare transaction failed", e);
        throw new OStorageException("Prepare transaction failed", e);
      }

    }
  }

  /**
   * No prepare step runs before writes; they go straight to the cluster stores inside the current
   * transaction.
   */
  private void prepareTransaction() {
    //NOP
  }

  private final void commitTransaction() {
    StorageTransaction tx = StorageTransaction.current();
    if (tx != null) {
      commitTransaction(tx);
    }
  }

  /**
   * Read-only and direct transactions commit locally and update the manager's version; all others
   * go to the commit actor and block on its reply. The finally block always completes the
   * transaction and detaches it, so the thread's next storage call begins a fresh one even after a
   * failed commit.
   */
  private final void commitTransaction(StorageTransaction tx) {
    try {
      if (logger.isTraceEnabled()) {
        logger.trace("Committing transaction:" + tx);
      }
      if (tx.isReadOnly() || tx.isDirect()) {
        tx.commit();
        tm.updateVersion(tx);
      } else {
        ActorRef commitActor = tm.getCommitActor();
        // Uses the same message type as prepareTransaction with the flag set to true.
        CommitActor.PrepareTxMessage commitTxMsg = new CommitActor.PrepareTxMessage(tx, true);

        Future<Object> resultFuture = Patterns.ask(commitActor, commitTxMsg, 60000);
        // A reply reporting failure becomes an OStorageException through checkResponse and is then
        // wrapped again by the catch below.
        checkResponse(Await.result(resultFuture, Duration.Inf()));
      }
    } catch (Exception e) {
      logger.error("Commit transaction failed", e);
      throw new OStorageException("Commit transaction failed", e);
    } finally {
      tm.complete(tx);
      StorageTransaction.clear();

    }
  }

  /**
   * Expects a ResponseMessage; a non-success reply throws with its status in the message and its
   * result as the cause.
   */
  private static void checkResponse(Object response) {
    ResponseMessage res = (ResponseMessage) response;
    if (!res.isSuccess()) {
      throw new OStorageException("Transaction " + res.getStatus(), (Throwable) res.getResult());
    }
  }

  private final void rollbackTransaction() {
    StorageTransaction tx = StorageTransaction.current();
    if (tx != null) {
      rollbackTransaction(tx);
    }
  }

  /**
   * Direct transactions roll back locally; others are sent to the commit actor with a 10000 ms ask
   * timeout. Like commit, the finally block always completes the transaction and detaches it.
   */
  private final void rollbackTransaction(StorageTransaction tx) {
    try {
      if (logger.isTraceEnabled()) {
        logger.trace("Rolling back transaction:" + tx);
      }
      if (tx.isDirect()) {
        tx.rollback();
      } else {
        ActorRef commitActor = tm.getCommitActor();
        CommitActor.RollbackTxMessage rollbackMsg = new CommitActor.RollbackTxMessage(tx);
        Future<Object> resultFuture = Patterns.ask(commitActor, rollbackMsg, 10000);
        checkResponse(Await.result(resultFuture, Duration.Inf()));
      }
    } catch (Exception e) {
      logger.error("Rollback transaction failed", e);
      throw new OStorageException("Rollback transaction failed", e);
    } finally {
      tm.complete(tx);
      StorageTransaction.clear();

    }
  }

  /**
   * Reads the slot directly, so an empty slot returns null instead of throwing, and
   * ORID.CLUSTER_ID_INVALID is not mapped to the default cluster.
   */
  @Override
  public BigNavigableMap<Long, Record> getRecords(int clusterId) {
    KeyValueClusterStore store = (KeyValueClusterStore) clusters.get(clusterId);
    if (store != null) {
      return store.getTxMap();
    }

    return null;
  }

  /**
   * Gets the named link map of the rid's cluster and returns the values stored under the rid's
   * cluster position.
   */
  @Override
  public AbstractNavigableMap getLinks(String linkName, ORID rid) {
    int clusterId = rid.getClusterId();
    KeyValueClusterStore cluster = getClusterById(clusterId);

    AbstractNavigableMap<Long, ORID> linkMap = cluster.getTxLinkMap(linkName);
    return linkMap.getValues(rid.getClusterPosition());
  }

  /**
   * force is false, so this commits the thread's transaction, or rolls it back if failed, but
   * leaves the storage open.
   */
  public void close() {
    close(false, false);
  }

  @Override
  public void close(boolean force, boolean onDelete) {
    doClose(force, onDelete);
  }

  /**
   * Returns at once if already CLOSED. Otherwise the thread's transaction is ended first; only a
   * forced close goes on to tear down the storage.
   */
  private void doClose(final boolean force, boolean onDelete) {
    if (status == STATUS.CLOSED)
      return;

    StorageTransaction tx = StorageTransaction.current();
    if (tx != null) {
      // A transaction marked failed by any earlier call is rolled back here rather than committed.
      if (tx.isFailed()) {
        rollbackTransaction(tx);
      } else {
        commitTransaction(tx);
      }
    }

    if (force) {
      if (logger.isInfoEnabled()) {
        logger.info("Closing DataGridStorage:" + name);
      }

      // CLOSING makes checkOpeness reject concurrent calls during teardown.
      status = STATUS.CLOSING;
      try {
        preCloseSteps();

        if (actorSystem != null) {
          actorSystem.terminate();
        }
        tm.shutdown();
        if (gridMgr != null) {
          gridMgr.close();
        }

        // The transaction store closes before the clusters, and the lists are cleared after them,
        // so nothing can find a closed cluster through them.
        txStoreEnv.close();

        for (OCluster cluster : clusters) {
          if (cluster != null) {
            // The flag passed is false when closing on delete and true otherwise.
            cluster.close(!onDelete);
          }
        }

        clusters.clear();
        clusterMap.clear();

        super.close(force, onDelete);
        postCloseSteps(onDelete);

        // Reached only when every step succeeds; an IOException is logged and leaves status at
        // CLOSING.
        status = STATUS.CLOSED;
        if (logger.isInfoEnabled()) {
          logger.info("DataGridStorage:" + name + " closed");
        }

      } catch (IOException e) {
        logger.error("Error on closing of storage '" + name, e);
      }
    }

  }

  /**
   * Takes a thread-local schema snapshot for the whole commit and clears it in finally. Client
   * entries are written into the storage transaction, the callback runs, the storage transaction
   * is committed, and the client cache is updated. Any failure rolls back both and rethrows.
   */
  @Override
  public void commit(final OTransaction clientTx, Runnable callback) {
    checkOpeness();
    final ODatabaseDocumentInternal databaseRecord = ODatabaseRecordThreadLocal.INSTANCE.get();

    if (databaseRecord != null)
      ((OMetadataInternal) databaseRecord.getMetadata()).makeThreadLocalSchemaSnapshot();

    try {

      prepareTransaction();


      try {
        if (clientTx.getCurrentRecordEntries() != null) {
          List<ORecordOperation> tmpEntries = new ArrayList<ORecordOperation>();

          // The outer loop runs while the client transaction still holds current entries, so
          // entries added during a pass are picked up by the next pass.
          while (clientTx.getCurrentRecordEntries().iterator().hasNext()) {
            for (ORecordOperation txEntry : clientTx.getCurrentRecordEntries())
              tmpEntries.add(txEntry);

            // Clearing before committing means only entries added during this pass remain for the
            // loop test.
            clientTx.clearRecordEntries();

            // All created and updated documents of a pass are validated before any of them is
            // written, so a validation error aborts the pass with nothing from it written.
            for (ORecordOperation txEntry : tmpEntries) {
              if (txEntry.type == ORecordOperation.CREATED || txEntry.type == ORecordOperation.UPDATED) {
                final ORecord rec = txEntry.getRecord();
                if (rec instanceof ODocument)
                  ((ODocument) rec).validate();
              }
            }

            for (ORecordOperation txEntry : tmpEntries)
              commitEntry(clientTx, txEntry);
          }
        }

        // The callback runs after entries are written but before the storage transaction commits,
        // so a failing callback still leads to rollback.
        if (callback != null) {
          callback.run();
        }

        commitTransaction();

        if (clientTx.getAllRecordEntries() != null) {
          // Runs only after a successful storage commit; rollback calls the same update with
          // false.
          OTransactionAbstract.updateCacheFromEntries(clientTx, clientTx.getAllRecordEntries(), true);
        }
      } catch (Exception e) {
        OLogManager
            .instance()
            .error(this, "Error during transaction commit, transaction will be rolled back (tx-id=%d)", e,
                clientTx.getId());
        // rollback needs an open storage; an OException is rethrown unchanged, and anything else
        // is wrapped.
        rollback(clientTx);

        if (e instanceof OException)
          throw (OException) e;

        throw new OStorageException("Error during transaction commit.", e);
      }
    } finally {
      if (databaseRecord != null)
        ((OMetadataInternal) databaseRecord.getMetadata()).clearThreadLocalSchemaSnapshot();
    }
  }

  /**
   * Rolls back the thread's storage transaction, if any, and then updates the client cache with
   * the rollback flag.
   */
  @Override
  public void rollback(final OTransaction clientTx) {
    checkOpeness();
    try {
      rollbackTransaction();

      if (clientTx.getAllRecordEntries() != null)
        OTransactionAbstract.updateCacheFromEntries(clientTx, clientTx.getAllRecordEntries(), false);

    } catch (Exception e) {
      throw new OStorageException("Error during transaction rollback:", e);
    }
  }

  /**
   * Writes one client operation through createRecord, updateRecord or deleteRecord. It then resets
   * change tracking, clears the dirty flag and fires the listener's before and after commit
   * events.
   */
  private void commitEntry(final OTransaction clientTx, final ORecordOperation txEntry) throws IOException {
    final ORecord rec = txEntry.getRecord();

    // Non-deleted records that are not dirty need no write; deletes are always applied.
    if (txEntry.type != ORecordOperation.DELETED && !rec.isDirty()) {
      return;
    }

    ORecordId rid = (ORecordId) rec.getIdentity();

    // An update on a rid without a persistent position cannot be written in place, so it is
    // handled as a create.
    if (txEntry.type == ORecordOperation.UPDATED && rid.isNew())
    // OVERWRITE OPERATION AS CREATE
    {
      txEntry.type = ORecordOperation.CREATED;
    }

    // Every push is matched by the pull in the finally block, including when the switch exits
    // early.
    ORecordSerializationContext.pushContext();
    try {

      int clusterId = rid.clusterId;
      // For a document whose rid has ORID.CLUSTER_ID_INVALID and that has a schema class, the
      // class picks the target cluster; otherwise getClusterById maps the invalid id to the
      // default cluster.
      if (rid.clusterId == ORID.CLUSTER_ID_INVALID && rec instanceof ODocument && ODocumentInternal.getImmutableSchemaClass((ODocument) rec) != null) {
        OClass schemaClass = ODocumentInternal.getImmutableSchemaClass((ODocument) rec);
        clusterId = schemaClass.getClusterForNewInstance((ODocument) rec);
      }

      // RECORDS OF THE INDEX CLUSTERS ARE NOT COMMITTED HERE
      OCluster cluster = getClusterById(clusterId);
      // This return also skips the AFTER_COMMIT event and unsetDirty below, so those records stay
      // dirty.
      if (cluster.getName().equals(OMetadataDefault.CLUSTER_INDEX_NAME) || cluster.getName().equals(OMetadataDefault.CLUSTER_MANUAL_INDEX_NAME)) {
        return;
      }

      if (rec instanceof OTxListener) {
        ((OTxListener) rec).onEvent(txEntry, OTxListener.EVENT.BEFORE_COMMIT);
      }

      switch (txEntry.type) {
        case ORecordOperation.LOADED:
          break;
        case ORecordOperation.UPDATED: {

          // A null serialization is only logged; the record is still unmarked dirty after the
          // switch.
          final byte[] stream = rec.toStream();
          if (stream == null) {
            OLogManager.instance().warn(this, "Null serialization on committing updated record %s in transaction",
                rid);
            break;
          }

          // updateRecord already bumped the version object in place; copying its result back
          // applies that value to the record's version.
          rec.getRecordVersion().copyFrom(
              updateRecord(rid, ORecordInternal.isContentChanged(rec), stream, rec.getRecordVersion(), ORecordInternal.getRecordType(rec), -1, null).getResult());
        }
        break;

        case ORecordOperation.DELETED:
          deleteRecord(rid, rec.getRecordVersion(), -1, null);
          break;

        case ORecordOperation.CREATED: {
          final byte[] stream = rec.toStream();
          if (stream == null) {
            OLogManager.instance()
                .warn(this, "Null serialization on committing new record %s in transaction", rid);
            break;
          }

          // The temporary id is copied before rid is replaced, so updateIdentityAfterCommit can
          // map the old id to the new one.
          final ORecordId oldRID = rid.isNew() ? rid.copy() : rid;
          if (rid.isNew()) {
            rid = rid.copy();
            rid.clusterId = clusterId;
            byte recordType = ORecordInternal.getRecordType(rec);

            // createRecord writes the assigned position into the copied rid, and the record takes
            // the version used for the write.
            final OPhysicalPosition ppos = createRecord(rid, stream, rec.getRecordVersion(),
                recordType, 0, null)
                .getResult();
            rid.clusterPosition = ppos.clusterPosition;
            rec.getRecordVersion().copyFrom(ppos.recordVersion);
            clientTx.updateIdentityAfterCommit(oldRID, rid);
          } else {
            rec.getRecordVersion().copyFrom(
                updateRecord(rid, ORecordInternal.isContentChanged(rec), stream, rec.getRecordVersion(), ORecordInternal.getRecordType(rec), -1, null).getResult());
          }
        }
        break;
      }

    } finally {
      ORecordSerializationContext.pullContext();
    }

    // The toggle runs only for documents that track changes, and only after the write has
    // finished.
    if (rec instanceof ODocument && ((ODocument) rec).isTrackingChanges()) {
      // SAVE INITIAL VALUES AND RESET THE DIRTY FLAG ASSURING ONLY REALLY CHANGED DOCUMENTS ARE BROADCASTED TO REMOTE CLIENTS/SERVERS
      ((ODocument) rec).setTrackingChanges(false);
      ((ODocument) rec).setTrackingChanges(true);
    }

    ORecordInternal.unsetDirty(rec);

    if (rec instanceof OTxListener) {
      ((OTxListener) rec).onEvent(txEntry, OTxListener.EVENT.AFTER_COMMIT);
    }
  }

  /**
   * Resolves the class from the calling thread's database metadata. A missing database or class
   * surfaces as an exception that is wrapped in OStorageException.
   */
  @Override
  public void createIndex(String className, String indexName, String type, ODocument metadata, String engine, String[] props) {
    try {
      OClass oclass = getMetadata().getSchema().getClass(className);
      oclass.createIndex(indexName, type, null, metadata, engine, props);
    } catch (Exception e) {
      logger.error("Failed to create index:" + indexName + " on class:" + className, e);
      throw new OStorageException("Failed to create index:" + indexName + " on class:" + className, e);
    }
  }

  /**
   * Grows the list with null slots up to id before appending. For example, with size 2 and id 5,
   * slots 2 to 4 become null and the cluster goes to 5; ids below the size replace the slot.
   */
  private void setCluster(final int id, final OCluster cluster) {
    if (clusters.size() <= id) {
      while (clusters.size() < id) {
        clusters.add(null);
      }
      clusters.add(cluster);
    } else {
      clusters.set(id, cluster);
    }
  }

  /**
   * A null cluster occupies the next index at the end of the list. A real cluster uses the id it
   * was configured with, and a lower-cased name already in clusterMap is rejected before anything
   * changes.
   */
  private int registerCluster(final OCluster cluster) throws IOException {
    final int id;

    if (cluster != null) {
      // CHECK FOR DUPLICATION OF NAMES
      if (clusterMap.containsKey(cluster.getName().toLowerCase()))
        throw new OConfigurationException("Cannot add cluster '" + cluster.getName() + "' because it is already registered in database '" + name + "'");
      // CREATE AND ADD THE NEW REF SEGMENT
      clusterMap.put(cluster.getName().toLowerCase(), cluster);
      id = cluster.getId();
    } else {
      id = clusters.size();
    }

    setCluster(id, cluster);

    return id;
  }

  /**
   * Picks the lowest null slot, or the end of the list. For example, slots [c0, null, c2] give id
   * 1.
   */
  private int doAddCluster(String clusterName, boolean fullCheckPoint, Object[] parameters) throws IOException {

    // FIND THE FIRST AVAILABLE CLUSTER ID
    int clusterPos = clusters.size();
    for (int i = 0; i < clusters.size(); ++i)
      if (clusters.get(i) == null) {
        clusterPos = i;
        break;
      }

    return addClusterInternal(clusterName, clusterPos, fullCheckPoint, parameters);
  }

  /**
   * Add a new key/value backed cluster into the storage.
   *
   * @param clusterName            Cluster name
   * @param clusterId
   * @param fullCheckPoint
   * @param parameters
   * @return The id (physical position into the array) of the new cluster just created. First is 0.
   * @throws IOException
   */
  private int addClusterInternal(String clusterName, int clusterId, boolean fullCheckPoint, Object... parameters) throws IOException {

    // A null name registers an empty slot at the end of the list rather than at clusterId; nothing
    // is created, and the configuration is not updated.
    OCluster cluster = null;
    if (clusterName != null) {
      // Lower-casing here makes the stored name match the clusterMap key.
      clusterName = clusterName.toLowerCase();

      cluster = new KeyValueClusterStore(this);
      cluster.configure(this, clusterId, clusterName, parameters);

      // Because the name is already lower-cased, any capitalization of this name gets these three
      // attribute settings.
      if (clusterName.equals("ORIDs".toLowerCase())) {
        cluster.set(OCluster.ATTRIBUTES.USE_WAL, false);
        cluster.set(OCluster.ATTRIBUTES.RECORD_GROW_FACTOR, 5);
        cluster.set(OCluster.ATTRIBUTES.RECORD_OVERFLOW_GROW_FACTOR, 2);
      }
    }
    final int createdClusterId = registerCluster(cluster);

    if (cluster != null) {
      // Reuses existing store data when present, otherwise creates an empty cluster; the
      // configuration is updated in both cases.
      if (!cluster.exists()) {
        cluster.create(-1);
      } else {
        cluster.open();
      }
      configuration.update();
    }

    return createdClusterId;
  }

  /**
   * Each config takes clusters.size() as its id at the moment it is built, so on an empty list the
   * four clusters get ids 0 to 3 in order, and the last one becomes the default.
   */
  private void addDefaultClusters() throws IOException {
    String storageCompression = getConfiguration().getContextConfiguration().getValueAsString(OGlobalConfiguration.STORAGE_COMPRESSION_METHOD);
    String stgConflictStrategy = getConflictStrategy().getName();

    createClusterFromConfig(new OStoragePaginatedClusterConfiguration(configuration, clusters.size(), OMetadataDefault.CLUSTER_INTERNAL_NAME, null, true, 20, 4, storageCompression, stgConflictStrategy, OStorageClusterConfiguration.STATUS.ONLINE));

    createClusterFromConfig(new OStoragePaginatedClusterConfiguration(configuration, clusters.size(), OMetadataDefault.CLUSTER_INDEX_NAME, null, false, OStoragePaginatedClusterConfiguration.DEFAULT_GROW_FACTOR,
        OStoragePaginatedClusterConfiguration.DEFAULT_GROW_FACTOR, storageCompression, stgConflictStrategy, OStorageClusterConfiguration.STATUS.ONLINE));

    createClusterFromConfig(new OStoragePaginatedClusterConfiguration(configuration, clusters.size(), OMetadataDefault.CLUSTER_MANUAL_INDEX_NAME, null, false, 1, 1, storageCompression, stgConflictStrategy, OStorageClusterConfiguration.STATUS.ONLINE));

    defaultClusterId = createClusterFromConfig(new OStoragePaginatedClusterConfiguration(configuration, clusters.size(), CLUSTER_DEFAULT_NAME, null, true, OStoragePaginatedClusterConfiguration.DEFAULT_GROW_FACTOR,
        OStoragePaginatedClusterConfiguration.DEFAULT_GROW_FACTOR, storageCompression, stgConflictStrategy, OStorageClusterConfiguration.STATUS.ONLINE));
  }

  /**
   * An existing cluster with the same lower-cased name is only reconfigured, and -1 tells the
   * caller nothing new was registered. Otherwise a cluster store or an offline placeholder is
   * built, configured and registered.
   */
  private int createClusterFromConfig(final OStorageClusterConfiguration config) throws IOException {
    OCluster cluster = clusterMap.get(config.getName().toLowerCase());

    if (cluster != null) {
      cluster.configure(this, config);
      return -1;
    }

    // Configs whose status is not ONLINE get an OOfflineCluster, which getClusterById cannot cast
    // to KeyValueClusterStore.
    if (config.getStatus() == OStorageClusterConfiguration.STATUS.ONLINE) {
      cluster = new KeyValueClusterStore(this);
    } else {
      cluster = new OOfflineCluster(this, config.getId(), config.getName());
    }

    cluster.configure(this, config);

    return registerCluster(cluster);
  }

  /**
   * Valid ids run from 0 to size minus 1; null slots inside that range pass.
   */
  private void checkClusterSegmentIndexRange(final int iClusterId) {
    if (iClusterId < 0 || iClusterId > clusters.size() - 1)
      throw new IllegalArgumentException("Cluster segment #" + iClusterId + " does not exist in database '" + name + "'");
  }

  @Override
  public OAtomicOperationsManager getAtomicOperationsManager() {
    return atomicOperationsManager;
  }

  /**
   * The start, commit and rollback hooks are empty; atomicity comes from the thread's
   * StorageTransaction instead.
   */
  @Override
  public void startAtomicOperation() throws IOException {
    //NOP
  }

  @Override
  public void commitAtomicOperation() throws IOException {
    //NOP
  }

  @Override
  public void rollbackAtomicOperation() throws IOException {
    //NOP
  }

  /**
   * Pools snapshot change environments under the transaction store directory. Environments are
   * emptied when handed out if they still hold open stores, and always emptied on return. As an
   * inner class it reads storeType and txStoreRootPath from the enclosing storage.
   */
  final class SnapshotStorePool extends ObjectPool<KeyValueStoreEnv> {
    /**
     * Starts at 0, so environments are named snapshot_0, snapshot_1 and so on, each new name
     * unique within this pool.
     */
    private AtomicInteger count = new AtomicInteger();

    public SnapshotStorePool(int poolSize) {
      super(poolSize, true, false);
      this.createPool();
    }

    protected KeyValueStoreEnv newObject() {
      String envName = SNAPSHOT_CHANGE_NAME + "_" + count.getAndIncrement();

      KeyValueStoreEnv env = KeyValueStoreFactory.createKeyValueStoreEnv(storeType);
      // Snapshot environments use a local transaction scope, while the transaction store and store
      // environments use KeyValueStorageTxScope.
      env.init(envName, txStoreRootPath, false, true, new KeyValueStoreTxScope.LocalScope());
      return env;
    }

    protected void init(KeyValueStoreEnv env) {
      // An environment with no open stores is handed out as is; otherwise its contents are dropped
      // and committed locally first.
      if (env.getOpenStoreCount() > 0) {
        env.drop();
        env.getTx().commit(true); //force local commit
      }
    }

    /**
     * Failures are logged without the exception, and the environment still goes back to the pool.
     */
    protected void reset(KeyValueStoreEnv env) {
      try {
        env.drop();
        env.getTx().commit(true); //force local commit
      } catch (Exception e) {
        logger.error("Failed to release snapshot:" + env);
      }
    }

  }

  @Override
  public void uploadSchema(String schemaPath) {
    // The Gremlin executors reload the schema file first, so the following create works on the
    // refreshed schema for the graph named after this storage.
    GremlinExecutorFactory.getInstance().reloadSchema(schemaPath);
    // the database of the calling thread gets the classes, properties and indexes of the schema
    SchemaManager.getInstance().getGraph(getName()).getSchema().create();
  }
}
